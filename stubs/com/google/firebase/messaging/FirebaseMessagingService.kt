// Stand-in for Firebase Messaging's FirebaseMessagingService (com.google.firebase.messaging), an outside service.
// A start intent's extras arrive as a RemoteMessage, as pushes do from the real service.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

open class FirebaseMessagingService : Service() {
    open fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d("FirebaseMessaging", "onMessageReceived: ${remoteMessage.data}")
    }

    open fun onNewToken(token: String) {
        Log.d("FirebaseMessaging", "onNewToken: $token")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.extras?.let { onMessageReceived(RemoteMessage(it)) }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
