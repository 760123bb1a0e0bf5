/*
 * Keeps the periodic update-check job in WorkManager in line with the auto-check setting. sync
 * enqueues or cancels one unique work name, so calling it after the setting changes adds or
 * removes the job.
 */
package com.alrivio.vpn

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

object UpdateScheduler {
    fun sync(context: Context) {
        if (UpdateSettingsStore.isAutoCheckEnabled(context)) {
            schedule(context)
        } else {
            cancel(context)
        }
    }

    private fun schedule(context: Context) {
        // Runs about every six hours, and only while a network is connected.
        val request = PeriodicWorkRequestBuilder<UpdateCheckWorker>(6, TimeUnit.HOURS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()

        // UPDATE applies this request to an existing job of the same name instead of adding a
        // second one.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "alrivio_update_check",
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    private fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork("alrivio_update_check")
    }
}
