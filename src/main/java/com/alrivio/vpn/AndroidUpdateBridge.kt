/*
 * Exposes app self-update to a JSON-speaking caller. check fetches the latest release and, when it
 * is newer than the built-in version, keeps it in memory and in private preferences so later calls
 * and restarts can use it. status merges that release with the current download state, caches the
 * APK verification result and computes download speed. download and install run under one mutex;
 * download may re-run check, starts the download, then polls status every 500 ms and passes
 * progress objects to the callback.
 */
package com.alrivio.vpn

import android.app.DownloadManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AndroidUpdateBridge(
    private val activity: MainActivity,
    private val progress: (JSONObject) -> Unit
) {
    private val preferences = activity.getSharedPreferences("viht_update_release", Context.MODE_PRIVATE)

    /**
     * Restored from preferences at construction, so a release found by an earlier check is still
     * offered after a restart; written by check and read by status from other threads.
     */
    @Volatile
    private var available: UpdateRelease? = UpdateReleaseCache.decode(
        preferences.getString("available", null),
        "2.0.1.29"
    )
    private val downloadLock = Mutex()
    /**
     * speedAt and speedBytes hold the last speed sample; speedAt of 0 means no baseline yet.
     */
    private var speedAt: Long = 0L
    private var speedBytes: Long = 0L
    private var speedValue: Double = 0.0
    /**
     * Cache for verifyDownloadedApk: status re-verifies only when this stamp changes, so repeated
     * polls do not re-check an unchanged file.
     */
    private var verifiedStamp: String? = null
    private var verifiedResult = false

    // Download speed in MB/s, resampled at most every 400 ms.
    @Synchronized private fun measuredSpeed(bytes: Long, running: Boolean): Double {
        val now = SystemClock.elapsedRealtime()
        if (!running) { speedAt = 0; speedValue = 0.0; return 0.0 }
        // The first sample after a (re)start, or a byte count that went backwards (a restarted
        // download), only sets a new baseline and reports 0.
        if (speedAt == 0L || bytes < speedBytes) { speedAt = now; speedBytes = bytes; return 0.0 }
        val elapsed = now - speedAt
        if (elapsed >= 400) {
            // Example: 2,097,152 more bytes over 500 ms gives 2,097,152 / 0.5 / 1,048,576 = 4.0
            // MB/s; calls within 400 ms return the previous value.
            speedValue = (bytes - speedBytes).coerceAtLeast(0).toDouble() / (elapsed / 1000.0) / 1_048_576
            speedAt = now; speedBytes = bytes
        }
        return speedValue
    }

    /**
     * The file name is the URL text after its last '/'; the changelog keeps at most 30 non-blank
     * lines.
     */
    private fun describe(release: UpdateRelease): JSONObject = JSONObject()
        .put("version", release.version)
        .put("fileName", release.apkUrl.substringAfterLast('/'))
        .put("downloadUrl", release.apkUrl)
        .put("sizeBytes", release.apkSizeBytes)
        .put("sizeFormatted", "%.1f МБ".format(release.apkSizeBytes / 1_048_576.0))
        .put("changelog", JSONArray(release.releaseNotes.lines().filter { it.isNotBlank() }.take(30)))

    @Throws(IOException::class, JSONException::class)
    fun check(): JSONObject {
        val release = UpdateChecker.getLatestRelease()
        val hasUpdate = UpdateChecker.isNewerVersion(release.version, "2.0.1.29")
        // Trust is enforced only for a newer release; an older or equal one is still reported.
        if (hasUpdate && !UpdateReleaseCache.trusted(release)) {
            error("Недопустимые метаданные обновления")
        }
        available = if (hasUpdate) release else null
        val editor = preferences.edit()
        if (hasUpdate) editor.putString("available", UpdateReleaseCache.encode(release)) else editor.remove("available")
        // commit writes synchronously, so a failed write surfaces here as an exception.
        check(editor.commit()) { "Не удалось сохранить обновление" }
        return JSONObject()
            .put("ok", true)
            .put("hasUpdate", hasUpdate)
            .put("currentVersion", "2.0.1.29")
            .put("latestVersion", release.version)
            .put("releaseInfo", describe(release))
    }

    private fun downloadedState(release: UpdateRelease?): UpdateDownloadState? {
        // Prefers the direct download's state and falls back to the state kept by UpdateInstaller.
        return DirectUpdateDownload.state(activity, release) ?: UpdateInstaller.getDownloadState(activity)
    }

    @Synchronized fun status(): JSONObject {
        val release = available
        val state = downloadedState(release)
        // A download counts only when its expected hash matches the available release
        // (case-insensitive), so a leftover file from another release is ignored.
        val relevant = release != null && state != null &&
            UpdateInstaller.getExpectedSha256(activity).equals(release.apkSha256, true)
        val complete = relevant && state?.status == DownloadManager.STATUS_SUCCESSFUL
        val file = state?.apkFile
        // Only a completed download gets a stamp; null also resets verifiedResult to false on the
        // next change.
        val stamp = if (complete && file != null) {
            "${file.absolutePath}:${file.length()}:${file.lastModified()}:${release?.apkSha256}"
        } else {
            null
        }
        if (stamp != verifiedStamp) {
            verifiedStamp = stamp
            verifiedResult = complete && file != null && UpdateInstaller.verifyDownloadedApk(activity, file)
        }
        val ready = complete && verifiedResult
        val active = relevant && state?.status in setOf(DownloadManager.STATUS_PENDING, DownloadManager.STATUS_RUNNING)
        // Checked in this order: failed, paused, then a completed file that failed verification.
        val error = when {
            relevant && state?.status == DownloadManager.STATUS_FAILED ->
                DirectUpdateDownload.error(activity) ?: "Загрузка прервалась. Нажмите «Повторить загрузку»."
            relevant && state?.status == DownloadManager.STATUS_PAUSED ->
                "Загрузка приостановлена. Нажмите «Повторить загрузку» для продолжения."
            complete && !verifiedResult -> "APK не прошёл проверку подписи, версии или контрольной суммы"
            else -> null
        }
        return JSONObject()
            .put("available", release?.let { describe(it) } ?: JSONObject.NULL)
            .put("downloadedVersion", if (ready) release?.version else JSONObject.NULL)
            .put("downloading", active)
            .put("progress", JSONObject()
                .put("percent", state?.progress ?: 0)
                .put("downloadedMb", "%.1f".format((state?.downloadedBytes ?: 0L).coerceAtLeast(0) / 1_048_576.0))
                .put("totalMb", "%.1f".format((state?.totalBytes ?: release?.apkSizeBytes ?: 0L).coerceAtLeast(0) / 1_048_576.0))
                .put("speedMb", "%.2f".format(Locale.US, measuredSpeed(state?.downloadedBytes ?: 0L, active))))
            .put("error", error ?: JSONObject.NULL)
    }

    @Throws(IOException::class, JSONException::class)
    suspend fun download(options: JSONObject): JSONObject = downloadLock.withLock {
        // Refreshes release data when the caller asks for a version other than the one held; check
        // may throw.
        if (available?.version != options.optString("version")) check()
        val release = available ?: error("Доступного обновления нет")
        check(release.version == options.optString("version")) { "Версия обновления изменилась. Повторите проверку." }
        check(UpdateReleaseCache.trusted(release)) { "Недопустимый источник обновления" }
        val currentStatus = status()
        // An already verified download of this version is reported ready without downloading
        // again.
        if (currentStatus.optString("downloadedVersion") == release.version) {
            return JSONObject().put("ok", true).put("ready", true)
        }
        // A running download is left alone unless the caller passes restart.
        if (currentStatus.optBoolean("downloading") && !options.optBoolean("restart")) {
            return JSONObject().put("ok", true).put("downloading", true)
        }
        DirectUpdateDownload.start(activity, release, options.optBoolean("restart"))
        // Polls at most 1,200 times at 500 ms, about 10 minutes, stopping early once status stops
        // reporting a download.
        CoroutineScope(Dispatchers.Main.immediate).launch {
            repeat(1_200) {
                delay(500)
                val current = status()
                progress(current.optJSONObject("progress") ?: JSONObject())
                if (!current.optBoolean("downloading")) return@launch
            }
        }
        // Clears the cache so the next status verifies the new file even if its stamp matches the
        // old one.
        synchronized(this) { verifiedStamp = null }
        JSONObject().put("ok", true).put("downloading", true)
    }

    @Throws(PackageManager.NameNotFoundException::class, IOException::class,
        NoSuchAlgorithmException::class, JSONException::class)
    suspend fun install(options: JSONObject): JSONObject = downloadLock.withLock {
        val release = available ?: error("Сначала проверьте обновления")
        check(release.version == options.optString("version")) { "Версия обновления изменилась" }
        val state = downloadedState(release) ?: error("Сначала скачайте обновление")
        check(state.status == DownloadManager.STATUS_SUCCESSFUL) { "Загрузка ещё не завершена" }
        // These checks mirror status, but the file is verified again here instead of using the
        // cached result.
        check(UpdateInstaller.getExpectedSha256(activity).equals(release.apkSha256, true)) {
            "Скачана другая версия обновления"
        }
        val file = state.apkFile ?: error("Загрузка ещё не завершена")
        check(UpdateInstaller.verifyDownloadedApk(activity, file)) { "APK не прошёл проверку" }
        // Without install permission the settings screen opens and needsPermission is returned, so
        // the caller must call install again.
        if (!UpdateInstaller.canInstallPackages(activity)) {
            withContext(Dispatchers.Main) { UpdateInstaller.openInstallPermission(activity) }
            return JSONObject()
                .put("ok", false)
                .put("needsPermission", true)
                .put("error", "Разрешите установку приложений, затем нажмите «Установить» ещё раз")
        }
        // installApk runs on the main thread.
        withContext(Dispatchers.Main) { UpdateInstaller.installApk(activity, file) }
        JSONObject().put("ok", true)
    }
}
