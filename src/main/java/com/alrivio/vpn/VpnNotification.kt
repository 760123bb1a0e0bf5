package com.alrivio.vpn

import android.app.NotificationManager
import android.content.Context

object VpnNotification {
    const val CHANNEL_ID = "autovless_vpn"

    /** App notifications on, and the VPN channel (when it exists) not turned off. */
    fun enabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (!manager.areNotificationsEnabled()) return false
        val channel = manager.getNotificationChannel(CHANNEL_ID) ?: return true
        return channel.importance != NotificationManager.IMPORTANCE_NONE
    }
}
