/*
 * Receives Firebase Cloud Messaging callbacks. Data messages are parsed and shown with the
 * functions in Notifications.kt, and each new token is passed to the app as a refresh event.
 */
package io

import app.AppEvent
import application.App
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import model.FirebaseToken

class NotificationService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        if (remoteMessage.data.isNotEmpty()) {
            // If parsing or display throws, the message is dropped and no notification appears.
            runCatching {
                val notificationData = parseNotificationData(remoteMessage)
                showNotification(applicationContext, notificationData)
            }
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        (application as App).send(AppEvent.RefreshFirebaseToken(FirebaseToken(token, false)))
    }

}
