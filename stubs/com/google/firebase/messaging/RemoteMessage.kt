// Stand-in for Firebase Messaging's RemoteMessage (com.google.firebase.messaging), an outside service.
package com.google.firebase.messaging

import android.os.Bundle

/** A push message; data holds its string entries. */
class RemoteMessage(private val bundle: Bundle) {
    val data: Map<String, String>
        get() = bundle.keySet().mapNotNull { key -> bundle.getString(key)?.let { key to it } }.toMap()
}
