/*
 * Holds the intent extra key under which a YouTube video id is passed.
 */
package ui

val videoIdTag = "youtube_video.id"
