/*
 * Holds one parsed push payload between parsing and display.
 */
package io

data class NotificationObject(
    val id: Int,
    val type: NotificationType,
    val title: String,
    val message: String,
    val badges: Int?,
)
