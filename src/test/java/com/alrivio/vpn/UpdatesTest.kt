/*
 * Drives the update flow through bridge requests on an AppHarness backed by StubServer's fake
 * release: checking, resumable download with signature, version and checksum checks, handing the
 * APK to the installer, and the periodic check. Downloads keep running after the request replies,
 * so tests poll getUpdateStatus. The last three tests call UpdateReleaseCache, UpdateChecker and
 * ResumableApkTransfer directly and never use h.
 */
package com.alrivio.vpn

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import androidx.work.WorkManager
import com.alrivio.vpn.stub.StubServer
import com.alrivio.vpn.stub.StubServer.RELEASE_VERSION as V
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    /**
     * JUnit makes a new instance for each test, so StubServer is reset and a harness started on
     * the first use of h in that test. Tests that never use h start none.
     */
    private val h by lazy { StubServer.reset(); AppHarness().start() }
    private val v = """[{"version":"$V"}]"""

    private fun status() = h.request("getUpdateStatus").obj()

    /**
     * The reply only says that a download started. The file is ready once status shows
     * downloadedVersion V, which is polled for up to 20 seconds.
     */
    private fun download(args: String = v) {
        assertEquals("""{"ok":true,"downloading":true}""", h.request("downloadUpdate", args).json)
        assertTrue(h.waitUntil(20_000) { status().opt("downloadedVersion") == V })
    }

    @Test fun check() {
        val r = h.request("checkForUpdates").obj()
        assertTrue(r.getBoolean("hasUpdate"))
        assertEquals(V, r.getJSONObject("releaseInfo").getString("version"))
        // From here checks are rejected. The next check fails with a metadata error, but the
        // release found earlier stays in status.
        StubServer.serveUntrustedRelease()
        assertEquals("""{"ok":false,"error":"Недопустимые метаданные обновления"}""", h.request("checkForUpdates").json)
        assertEquals(V, status().getJSONObject("available").getString("version"))
    }

    @Test fun downloadResumesAndVerifies() {
        val f = UpdateInstaller.getDownloadFile(h.activity)
        StubServer.cutApkOnce()
        download()
        // The first request asks for bytes 0-98303. After the single cut, the second request
        // resumes at 49152 with the same end byte, and the joined file must equal the APK.
        assertEquals(listOf("bytes=0-98303", "bytes=49152-98303"),
            StubServer.received("updates.example", URL(StubServer.APK_URL).path).map { it.headers["range"] })
        assertArrayEquals(StubServer.apk, f.readBytes())
        // Once the file is replaced, status reports no downloaded version and a verification
        // error. Status therefore checks the file on disk rather than relying on the earlier
        // success.
        f.writeBytes(StubServer.apk.reversedArray()); f.setLastModified(0)
        val s = status()
        assertEquals(JSONObject.NULL, s.get("downloadedVersion"))
        assertEquals("APK не прошёл проверку подписи, версии или контрольной суммы", s.get("error"))
        // 1000 stale reversed bytes are left on disk, and after a download with restart:true none
        // of them remain.
        f.writeBytes(StubServer.apk.copyOf(1000).reversedArray())
        download("""[{"version":"$V","restart":true}]""")
        assertArrayEquals(StubServer.apk, f.readBytes())
    }

    @Test fun install() {
        download()
        // Until the shadow package manager allows package installs, apply only reports
        // needsPermission and opens the unknown-sources screen for this package.
        assertTrue(h.request("applyUpdateAndRestart", v).obj().getBoolean("needsPermission"))
        val settings = shadowOf(h.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.alrivio.vpn", settings.dataString)
        shadowOf(h.activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals("""{"ok":true}""", h.request("applyUpdateAndRestart", v).json)
        val i = shadowOf(h.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
        assertEquals("content://com.alrivio.vpn.files/updates/update.apk", i.dataString)
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun periodicCheck() {
        // Enabling notifyUpdate must enqueue the unique work alrivio_update_check. Running that
        // work posts notification 2001 naming V, and tapping it must send open-updates.
        assertEquals("""{"ok":true}""", h.request("setDesktopPreferences", """[{"notifyUpdate":true}]""").json)
        assertTrue("alrivio_update_check" in WorkManager.getInstance(h.activity).pendingWorkNames())
        h.runWork()
        val n = shadowOf(h.activity.getSystemService(NotificationManager::class.java)).getNotification(2001)
        assertEquals("Версия $V", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val since = h.messages().size
        h.tap(n)
        h.awaitEvent("open-updates", since)
    }

    @Test fun trustedSources() {
        // Builds a release that differs in one field at a time. The defaults are the stub APK's
        // SHA-256 and size 1, so any failure comes from the changed field.
        fun t(url: String, sha: String? = StubServer.apkSha256, size: Long = 1) =
            UpdateReleaseCache.trusted(UpdateRelease(V, url, "", "", sha, size))
        val u = StubServer.APK_URL
        val gh = "https://github.com/example-dev/example-vpn-android/releases/download/"
        listOf(u, u.replace(".example/", ".example:443/"), gh + "v2/a.apk").forEach { assertTrue(it, t(it)) }
        // Rejected URLs: plain http, another port, user info, another host or path, a ../ escape
        // from the repository, and another repository.
        listOf(u.replace("https", "http"), u.replace(".example/", ".example:8443/"), u.replace("//", "//u@"),
            u.replace("updates.", "mirror."), u.replace("/download/", "/files/"), gh + "../../../x/a.apk",
            "https://github.com/other/releases/download/a.apk").forEach { assertFalse(it, t(it)) }
        // A short digest, a missing digest or a zero size is rejected even with a good URL.
        assertFalse(t(u, "ab"))
        assertFalse(t(u, null))
        assertFalse(t(u, size = 0))
    }

    @Test fun versionOrder() {
        // Components compare as numbers, so 2.0.10 is newer than 2.0.9, while 2.1 is not newer
        // than 2.1.0.
        assertTrue(UpdateChecker.isNewerVersion("2.0.1.30", "2.0.1.29"))
        assertFalse(UpdateChecker.isNewerVersion("2.0.1.29", "2.0.1.30"))
        assertTrue(UpdateChecker.isNewerVersion("2.0.10", "2.0.9"))
        assertFalse(UpdateChecker.isNewerVersion("2.0.1.29", "2.0.1.29"))
        assertFalse(UpdateChecker.isNewerVersion("2.1", "2.1.0"))
    }

    @Test fun transfer(): Unit = runBlocking {
        val f = File.createTempFile("apk", null)
        val data = ByteArray(10) { it.toByte() }
        val ranges = mutableListOf<String?>()
        // Every response is 206 and records the Range header it was sent with. Content-Range and
        // the body come from the arguments.
        fun c(range: String, body: ByteArray) = object : HttpURLConnection(URL(StubServer.APK_URL)) {
            override fun connect() {}
            override fun disconnect() {}
            override fun usingProxy() = false
            override fun getResponseCode() = 206.also { ranges += getRequestProperty("Range") }
            override fun getHeaderField(name: String) = if (name == "Content-Range") range else null
            override fun getInputStream() = body.inputStream()
        }
        // Content-Range claims 11 bytes against the expected 10, so download throws.
        val e = runCatching { ResumableApkTransfer.download(f, 10, { c("bytes 0-9/11", data) }, pause = {}) }
        assertEquals("Сервер вернул другой диапазон или размер APK", e.exceptionOrNull()?.message)
        var n = 0
        ResumableApkTransfer.download(f, 10,
            { if (n++ == 0) c("bytes 0-9/10", data.copyOf(4)) else c("bytes 4-9/10", data.copyOfRange(4, 10)) }, pause = {})
        // The first bytes=0-9 comes from the rejected call and the next two from the second call.
        // The first good connection delivered only 4 of its 10 bytes, and the retry resumed from
        // them.
        assertEquals(listOf("bytes=0-9", "bytes=0-9", "bytes=4-9"), ranges)
        assertArrayEquals(data, f.readBytes())
    }
}
