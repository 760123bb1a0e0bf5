/*
 * Drives announcements through AppHarness and the stub server: listing and marking read through
 * the bridge, a push that fetches and posts a notification whose tap raises announcement-open,
 * pushes while the server fails, and the account key taken from a session token.
 */
package com.alrivio.vpn

import android.app.Notification
import android.app.NotificationManager
import androidx.work.WorkManager
import com.alrivio.vpn.stub.StubServer
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnnouncementsTest {
    /**
     * Lazy, so the stub is reset and the app started on a test's first use of h; accountKey never
     * uses it.
     */
    private val h by lazy { StubServer.reset(); AppHarness().start() }
    private val id = StubServer.ANNOUNCEMENT_ID

    /**
     * Each call asks the bridge again, so the read flag is current.
     */
    private fun first() = h.request("getAnnouncements").obj().getJSONArray("announcements").getJSONObject(0)

    @Test fun listAndRead() {
        val t = h.signIn()
        val a = first()
        assertEquals(id, a.getString("id"))
        assertEquals("Новые серверы", a.getString("title"))
        assertFalse(a.getBoolean("read"))
        assertEquals("""{"ok":true}""", h.request("readAnnouncement", """["$id","$t"]""").json)
        assertTrue(first().getBoolean("read"))
    }

    @Test fun push() {
        h.signIn()
        h.allowNotifications()
        // Counts the app-announcements requests the stub received, one for each push that reached
        // the server.
        val asked = { StubServer.received("cabinet-service.example", "/api/cabinet-api").count { it.param("action") == "app-announcements" } }
        h.push(id)
        assertEquals(1, asked())
        val n = shadowOf(h.activity.getSystemService(NotificationManager::class.java)).getNotification(id, 3001)
        assertEquals("Новые серверы", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // Messages from before the tap are skipped, so only an event the tap caused can match.
        val since = h.messages().size
        h.tap(n)
        assertEquals("""{"id":"$id"}""", h.awaitEvent("announcement-open", since).json)
        // The next two cabinet-api requests get 500. Both pushes still ask (1 + 2 = 3), and only
        // one viht-announcements-push work name is expected to be pending.
        StubServer.failNext(500, "/api/cabinet-api", 2)
        h.push(id)
        h.push(id)
        assertEquals(3, asked())
        assertEquals(1, WorkManager.getInstance(h.activity).pendingWorkNames().count { it == "viht-announcements-push" })
        val all = StubServer.received().size
        // A push for an unknown id must send no request at all.
        h.push("bad")
        assertEquals(all, StubServer.received().size)
    }

    @Test fun accountKey() {
        val jwt = StubServer.mintSession().first
        // Lowercase hex SHA-256 of the test user, two digits per byte.
        val sub = MessageDigest.getInstance("SHA-256").digest(StubServer.TEST_USER.toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(sub, AppAnnouncements.accountKey(jwt))
        assertEquals("", AppAnnouncements.accountKey("vg_$jwt"))
        assertEquals("", AppAnnouncements.accountKey("a.b.c"))
    }
}
