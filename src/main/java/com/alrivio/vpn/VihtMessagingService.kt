/*
 * Handles Firebase messaging callbacks. A new token triggers FirebasePush.sync. A data message
 * with an announcement_id first tries to refresh announcements inline, and falls back to queued
 * background work if that does not succeed.
 */
package com.alrivio.vpn

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class VihtMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        FirebasePush.sync(applicationContext)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val id = message.data["announcement_id"] ?: return
        // Accepts exactly 36 hex digits or hyphens; the positions of the hyphens are not checked.
        if (!Regex("[a-fA-F0-9-]{36}").matches(id)) return
        val applied = runCatching {
            // Blocks the callback thread for up to 8 s. A timeout, any exception, or a reply
            // without ok set to true gives false.
            runBlocking {
                withTimeout(8_000) {
                    AppAnnouncements.refresh(applicationContext, true).optBoolean("ok")
                }
            }
        }.getOrDefault(false)
        if (applied) return
        // KEEP leaves an already queued job in place, so a burst of pushes produces a single
        // worker, and that worker runs only while connected.
        WorkManager.getInstance(applicationContext).enqueueUniqueWork(
            "viht-announcements-push", ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.Builder(AnnouncementWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build(),
        )
    }
}
