/*
 * Downloads an update APK in the background and keeps its progress in private shared preferences,
 * keyed by the release's SHA-256, so that state() can rebuild the download's status, progress and
 * file from disk at any time. start() cancels any earlier job, bumps a generation counter and
 * records a starting status. It then launches a coroutine that either accepts an already verified
 * file or hands the transfer to ResumableApkTransfer.download over a non-VPN network, then
 * verifies the result. Each job holds its generation as a token, so only the newest one writes its
 * final status or clears the shared connection.
 */
package com.alrivio.vpn

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

object DirectUpdateDownload {
    private const val STATE_STARTING = 1
    private const val STATE_DOWNLOADING = 2
    private const val STATE_PAUSED = 4
    private const val STATE_COMPLETED = 8
    private const val STATE_ERROR = 16

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    /**
     * Incremented on every start(); a job whose captured token no longer matches is stale and must
     * not write state.
     */
    private val generation = AtomicLong()

    /**
     * Set under the object's lock by the transfer callback; start() disconnects it to interrupt a
     * running transfer.
     */
    @Volatile
    private var connection: HttpURLConnection? = null

    fun state(context: Context, release: UpdateRelease?): UpdateDownloadState? {
        if (release == null) return null
        val preferences = preferences(context)
        // Stored state belongs to a different release, so nothing is reported for this one.
        if (preferences.getString("sha", null) != release.apkSha256) return null
        val storedStatus = preferences.getInt("status", STATE_ERROR)
        // The job lives only in memory. An in-progress status with no active job is therefore
        // shown as paused rather than as still running.
        val status =
            if (storedStatus in setOf(STATE_DOWNLOADING, STATE_STARTING) &&
                job?.isActive != true
            ) {
                STATE_PAUSED
            } else {
                storedStatus
            }
        val downloadFile = UpdateInstaller.getDownloadFile(context)
        val file = downloadFile.takeIf(File::exists)
        val downloadedBytes = file?.length() ?: 0L
        return UpdateDownloadState(
            status = status,
            progress =
                if (release.apkSizeBytes > 0) {
                    (downloadedBytes * 100 / release.apkSizeBytes)
                        .toInt()
                        .coerceIn(0, 100)
                } else {
                    // Example: 30 MB of 60 MB gives 50; a size of zero or less yields 0 instead of
                    // dividing by zero.
                    0
                },
            apkFile =
                if (status == STATE_COMPLETED) {
                    downloadFile
                } else {
                    null
                },
            downloadedBytes = downloadedBytes,
            totalBytes = release.apkSizeBytes
        )
    }

    /**
     * start() stores an empty error, which reads back here as null.
     */
    fun error(context: Context): String? {
        return preferences(context)
            .getString("error", null)
            ?.takeIf(String::isNotBlank)
    }

    @Synchronized
    fun start(context: Context, release: UpdateRelease, restart: Boolean = false) {
        val appContext = context.applicationContext
        val preferences = preferences(appContext)
        // A repeated call for the same release while its job runs is ignored unless restart is
        // set.
        if (!restart && job?.isActive == true &&
            preferences.getString("sha", null) == release.apkSha256
        ) {
            return
        }
        val previous = job
        // The token is bumped before the old connection and job are stopped, so the old job's
        // callback, catch and finally see a mismatch and skip their writes.
        val token = generation.incrementAndGet()
        connection?.disconnect()
        previous?.cancel()
        // Read before the sha is overwritten below; a restart always counts as a different
        // release.
        val sameRelease = !restart && preferences.getString("sha", null) == release.apkSha256
        preferences
            .edit()
            .putString("sha", release.apkSha256)
            .putInt("status", STATE_STARTING)
            .putString("error", "")
            .commit()
        val currentJob = scope.launch {
            try {
                // Waits for the previous job to finish before the download file is touched.
                previous?.cancelAndJoin()
                ensureActive()
                // Throws if a newer start() ran meanwhile; the catch then returns without
                // recording an error.
                check(generation.get() == token)
                UpdateInstaller.prepareDirectDownload(
                    appContext,
                    release.apkSha256!!,
                    sameRelease
                )
                val output = UpdateInstaller.getDownloadFile(appContext)
                // A file of exactly the expected size that passes verification is marked completed
                // with no network access.
                if (output.length() == release.apkSizeBytes &&
                    UpdateInstaller.verifyDownloadedApk(appContext, output)
                ) {
                    preferences.edit().putInt("status", STATE_COMPLETED).apply()
                    return@launch
                }
                // A full-size or larger file that failed verification is deleted, while a shorter
                // one is kept.
                if (output.length() >= release.apkSizeBytes) output.delete()
                val connectivityManager = appContext.getSystemService(
                    ConnectivityManager::class.java
                )
                preferences.edit().putInt("status", STATE_DOWNLOADING).apply()
                ResumableApkTransfer.download(
                    output,
                    release.apkSizeBytes,
                    {
                        // Non-VPN internet networks, preferring a validated one.
                        val candidates = connectivityManager.allNetworks
                            .filter { candidate ->
                                val capabilities =
                                    connectivityManager.getNetworkCapabilities(
                                        candidate
                                    )
                                // Keeps networks with internet capability whose transport is not a
                                // VPN.
                                capabilities?.hasCapability(
                                    NetworkCapabilities.NET_CAPABILITY_INTERNET
                                ) == true &&
                                    capabilities.hasTransport(
                                        NetworkCapabilities.TRANSPORT_VPN
                                    ).not()
                            }
                        // Prefers a validated network, falls back to any candidate, and otherwise
                        // throws, which the catch stores as the error.
                        val network = candidates
                            .firstOrNull { candidate ->
                                connectivityManager
                                    .getNetworkCapabilities(candidate)
                                    ?.hasCapability(
                                        NetworkCapabilities
                                            .NET_CAPABILITY_VALIDATED
                                    ) == true
                            }
                            ?: candidates.firstOrNull()
                            ?: throw IOException("Нет Wi-Fi или мобильного интернета")
                        network.openConnection(URL(release.apkUrl)) as HttpURLConnection
                    },
                    { active ->
                        synchronized(DirectUpdateDownload) {
                            // A stale job's transfer fails here instead of replacing the newer
                            // job's connection.
                            check(generation.get() == token)
                            connection = active
                        }
                    }
                )
                // A failed verification throws and is recorded as STATE_ERROR.
                check(UpdateInstaller.verifyDownloadedApk(appContext, output)) {
                    "APK не прошёл проверку подписи или контрольной суммы"
                }
                if (generation.get() == token) {
                    preferences.edit().putInt("status", STATE_COMPLETED).apply()
                }
            } catch (exception: Exception) {
                // Errors from stale jobs, including cancellation by a newer start(), are dropped.
                if (generation.get() != token) return@launch
                preferences
                    .edit()
                    .putInt("status", STATE_ERROR)
                    .putString("error", exception.message ?: "Загрузка прервана")
                    .apply()
            } finally {
                // Only the newest job may clear the connection, since a newer one may already have
                // set its own.
                if (generation.get() == token) {
                    connection = null
                }
            }
        }
        // Assigned inside the synchronized method, so a concurrent start() sees this job as the
        // previous one.
        job = currentJob
    }

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences("viht_direct_update", Context.MODE_PRIVATE)
}
