/*
 * Kinds of push notification, also used as group and tag names.
 */
package io

enum class NotificationType {
    Favourites,
    Reporters,
    UNKNOWN
}
