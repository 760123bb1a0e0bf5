package com.alrivio.vpn

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest

object UpdateInstaller {
    private fun preferences(context: Context) =
        context.getSharedPreferences("viht_update_installer", Context.MODE_PRIVATE)

    fun getDownloadFile(context: Context): File =
        File(context.getExternalFilesDir(null) ?: context.filesDir, "updates/update.apk")

    /**
     * Stores the checksum the next file must have. A partial file is kept only when keep is true,
     * that is when it belongs to the same release and can be resumed.
     */
    fun prepareDirectDownload(context: Context, sha: String, keep: Boolean) {
        check(preferences(context).edit().putString("sha", sha.lowercase()).commit()) {
            "Не удалось сохранить параметры загрузки"
        }
        val file = getDownloadFile(context)
        val folder = file.parentFile ?: error("Нет папки для загрузки")
        if (!folder.isDirectory && !folder.mkdirs()) error("Не удалось создать папку для загрузки")
        if (!keep && file.exists() && !file.delete()) error("Не удалось удалить прежний APK")
    }

    fun getExpectedSha256(context: Context): String? = preferences(context).getString("sha", null)

    /**
     * The file must match the expected SHA-256. When the platform can read the archive, it must
     * also be this app's package with a version not older than the installed one.
     */
    fun verifyDownloadedApk(context: Context, file: File): Boolean {
        val expected = getExpectedSha256(context) ?: return false
        return runCatching { matches(context, file, expected) }.getOrDefault(false)
    }

    private fun matches(context: Context, file: File, expected: String): Boolean {
        if (!file.isFile) return false
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        if (!actual.equals(expected, true)) return false
        // An archive the platform cannot parse skips the package and version check.
        val archive = runCatching { context.packageManager.getPackageArchiveInfo(file.absolutePath, 0) }
            .getOrNull() ?: return true
        val version = archive.versionName ?: return false
        return archive.packageName == context.packageName &&
            !UpdateChecker.isNewerVersion("2.0.1.29", version)
    }

    /**
     * The older DownloadManager path: the state of a stored download id, or null when none is
     * stored or the system no longer knows it.
     */
    fun getDownloadState(context: Context): UpdateDownloadState? {
        val id = preferences(context).getLong("downloadId", -1L)
        if (id < 0) return null
        val manager = context.getSystemService(DownloadManager::class.java)
        return runCatching {
            manager.query(DownloadManager.Query().setFilterById(id))?.use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                val done = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                UpdateDownloadState(
                    status,
                    if (total > 0) (done * 100 / total).toInt().coerceIn(0, 100) else 0,
                    getDownloadFile(context).takeIf { status == DownloadManager.STATUS_SUCCESSFUL && it.exists() },
                    done,
                    total
                )
            }
        }.getOrNull()
    }

    fun canInstallPackages(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    fun openInstallPermission(activity: Activity) {
        activity.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
        )
    }

    fun installApk(activity: Activity, file: File) {
        val uri = FileProvider.getUriForFile(activity, "com.alrivio.vpn.files", file)
        activity.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }
}
