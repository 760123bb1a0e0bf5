/*
 * Runs the announcement refresh, with notifications on, as a WorkManager job.
 */
package com.alrivio.vpn

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import kotlinx.coroutines.runBlocking

class AnnouncementWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        // Any exception thrown by the refresh becomes Result.retry, so WorkManager runs the job
        // again later.
        return runCatching {
            runBlocking {
                AppAnnouncements.refresh(applicationContext, notify = true)
            }
            Result.success()
        }.getOrElse { Result.retry() }
    }
}
