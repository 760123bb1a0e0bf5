// Stand-in for com.google.firebase.messaging.FirebaseMessagingService, not the real library: a
// plain Service whose callbacks the host calls to deliver a new token or a push message.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) = Unit

    open fun onMessageReceived(message: RemoteMessage) = Unit

    override fun onBind(intent: Intent?): IBinder? = null
}
