/*
 * Exercises the native bridge under Robolectric through an AppHarness, whose request takes a
 * method name and a JSON array of arguments and returns a reply that the assertions read as json
 * text, as a parsed obj or as data. Before each test, StubServer is reset and then the harness is
 * started, so each test begins with clean stub state and an empty request log. The helpers build
 * argument arrays from Kotlin values (call), the expected failure text (err) and the activity a
 * successful call launches (opened). The tests cover startup events and session restore,
 * preferences and scheduled work, cabinet and subscription proxying, notification and tile hooks,
 * and device utilities and outbound links.
 */
package com.alrivio.vpn

import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import androidx.work.WorkManager
import com.alrivio.vpn.stub.StubRoutes
import com.alrivio.vpn.stub.StubServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * JUnit creates a new BridgeTest for each test method, so each test gets its own harness.
     */
    private val app = AppHarness()
    /**
     * Replies are compared as exact strings, so key order and spacing in expected JSON must match
     * the bridge's output.
     */
    private val ok = """{"ok":true}"""

    @Before
    fun start() {
        // The reset runs before start so stub state left by an earlier test cannot affect this
        // harness's startup.
        StubServer.reset()
        app.start()
    }

    /**
     * Builds the failure reply with JSONObject, which keeps insertion order: err("x") gives
     * {"ok":false,"error":"x"}, with ok first as in the bridge's replies.
     */
    private fun err(message: String) = JSONObject().put("ok", false).put("error", message).toString()

    /**
     * The varargs become the JSON argument array: call("copyText", "secret", "label") sends
     * ["secret","label"], and a JSONObject argument is nested as an object.
     */
    private fun call(method: String, vararg args: Any) = app.request(method, JSONArray(args.toList()).toString())

    /**
     * Applies to methods that start an activity: it checks the plain ok reply and then pops the
     * next started intent, so each use takes one intent in launch order.
     */
    private fun opened(method: String, vararg args: Any): Intent {
        assertEquals(ok, call(method, *args).json)
        return shadowOf(app.activity).nextStartedActivity
    }

    @Test
    fun start_signIn_trust_and_basics() {
        // Right after start, the first three messages must be visibility, resumed and vpn-state,
        // in that order.
        assertEquals(listOf("app-visibility", "app-resumed", "vpn-state"), app.messages().take(3).map { it.name })
        assertEquals("""{"background":false}""", app.events("app-visibility")[0].json)
        assertTrue(app.events("vpn-state")[0].obj().getBoolean("snapshot"))
        assertEquals("""{"ok":true,"available":true}""", call("startNativeYandex").json)
        assertTrue(app.yandex("test-token"))
        val token = app.awaitEvent("auth-success").obj().getString("token")
        // A second harness started in the same test must restore the stored session on its own:
        // its auth-success event repeats the token with provider yandex and restore set to true.
        val next = AppHarness().start()
        val restored = next.awaitEvent("auth-success").obj()
        assertEquals("$token yandex true", "${restored["token"]} ${restored["provider"]} ${restored["restore"]}")
        // A load of a foreign page starts, and a request is sent while it is loading. That request
        // must never get a callback, even after pageFinished. A request sent after the load has
        // finished is answered normally.
        shadowOf(next.activity.webView).webViewClient.onPageStarted(next.activity.webView, "https://evil.example/", null)
        val lost = next.send("getAppVersion")
        next.pageFinished()
        assertEquals("\"2.0.1.29\"", next.request("getAppVersion").json)
        assertNull(next.callback(lost))
        val info = next.request("getSystemInfo").obj()
        assertEquals("android", info["platform"])
        assertEquals(VihtPreferences.getHwid(next.activity), info["hwid"])
        // The hwid in system info equals the stored one and is 32 lowercase hex characters.
        assertTrue(info.getString("hwid").matches(Regex("[0-9a-f]{32}")))
        assertEquals(err("Недоступный метод Android: noSuchMethod"), next.request("noSuchMethod").json)
        // If the argument text is not a JSON array, the JSONException message itself comes back as
        // the error.
        assertEquals(err("Value nope of type java.lang.String cannot be converted to JSONArray"), next.request("getAppVersion", "nope").json)
    }

    @Test
    fun preferences() {
        val prefs = app.activity.getSharedPreferences("viht_ui_settings", 0)
        // vpnSettings is seeded with an unrelated key, so the later check shows that preference
        // writes merge into it rather than replace it.
        prefs.edit().putString("vpnSettings", """{"autoReconnect":false}""").commit()
        val work = WorkManager.getInstance(app.activity)
        call("setDesktopPreferences", JSONObject().put("notifyUpdate", true))
        // Turning notifyUpdate on must enqueue work under the name alrivio_update_check.
        assertTrue("alrivio_update_check" in work.pendingWorkNames())
        assertEquals(ok, app.request("setDesktopPreferences", """[{"notifyUpdate":false,"notifyNews":false}]""").json)
        // With both flags off, notifyNews is merged beside autoReconnect, notifyUpdate is not
        // written into vpnSettings, and no pending work is left.
        assertEquals("""{"autoReconnect":false,"notifyNews":false}""", prefs.getString("vpnSettings", null))
        assertEquals(emptyList<String>(), work.pendingWorkNames())
        assertEquals("""{"notifyUpdate":false}""", call("getDesktopPreferences").json)
        assertEquals("""{"openAtLogin":false,"startMinimized":false}""", call("getLoginItemSettings").json)
        // Reading the login-item settings returns fixed false values, while writing them is
        // refused with an error.
        assertEquals(err("Автозапуск Windows недоступен на Android"), app.request("setLoginItemSettings", "[{}]").json)
    }

    /**
     * Filters the cabinet endpoint's recorded requests by their action query parameter.
     */
    private fun sent(action: String) = StubServer.received("cabinet-service.example", "/api/cabinet-api").filter { it.param("action") == action }

    @Test
    fun cabinet() {
        val token = app.signIn()
        val profile = app.request("cabinetRequest", """[{"action":"profile"}]""").obj()
        assertEquals("true ${StubServer.TEST_EMAIL}", "${profile["ok"]} ${profile.getJSONObject("data").getJSONObject("profile")["email"]}")
        // A POST with a body must reach the stub with the method and the body unchanged, as
        // checked just below.
        val beat = app.request("cabinetRequest", """[{"action":"device-heartbeat","method":"POST","body":{"n":1}}]""").obj()
        assertEquals(true, beat.getJSONObject("data")["device_allowed"])
        val sent = sent("device-heartbeat").single()
        assertEquals("""POST {"n":1}""", "${sent.method} ${sent.body}")
        // device-heartbeat without method POST is refused with an error.
        assertEquals(err("Недопустимое действие кабинета"), app.request("cabinetRequest", """[{"action":"device-heartbeat"}]""").json)
        // Once the stub rejects the current token, a profile request must still succeed. Of the
        // last two profile requests, the first carries the old bearer token and the second a
        // different one.
        StubServer.rejectToken(token)
        assertEquals(true, app.request("cabinetRequest", """[{"action":"profile"}]""").obj()["ok"])
        val tries = sent("profile").takeLast(2).map { it.headers["authorization"] }
        assertEquals("Bearer $token", tries[0])
        assertNotEquals(tries[0], tries[1])
    }

    @Test
    fun subscription() {
        app.signIn()
        val body = JSONObject(call("fetchSubscription", StubRoutes.SUBSCRIPTION_LINK).obj().getString("body"))
        assertEquals(2, body.getJSONArray("servers").length())
        // A blank link and a 512-character link both get the same not-found error.
        for (link in listOf(" ", "x".repeat(512))) assertEquals(err("Не найдена подписка"), call("fetchSubscription", link).json)
        val guest = app.signIn("active")
        // For a guest signed in as active, the placeholder link x still returns a body that
        // reports guest_access_state active and two servers.
        val guestBody = JSONObject(call("fetchSubscription", "x").obj().getString("body"))
        assertEquals("active 2", "${guestBody["guest_access_state"]} ${guestBody.getJSONArray("servers").length()}")
        StubServer.guestState(guest, "disabled")
        // When the stub disables the guest, the failure carries guestAccessState disabled after
        // the error key.
        assertEquals(JSONObject(err("Гостевой доступ отключён владельцем")).put("guestAccessState", "disabled").toString(),
            call("fetchSubscription", "x").json)
    }

    @Test
    fun notificationsAndTile() {
        assertEquals("""{"ok":true,"enabled":true,"tileAdded":false}""", call("getVpnNotificationSettings").json)
        val channel = opened("openVpnNotificationSettings")
        // The intent opens the channel settings screen for channel id autovless_vpn.
        assertEquals("${Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS} autovless_vpn", "${channel.action} ${channel.getStringExtra(Settings.EXTRA_CHANNEL_ID)}")
        assertEquals("""{"ok":true,"requested":true}""", call("addQuickTile").json)
        // The message count is saved first, so awaitEvent only matches a quick-connect emitted
        // after the tap.
        val since = app.messages().size
        app.tapTile()
        assertEquals("{}", app.awaitEvent("quick-connect", since).json)
    }

    @Test
    fun deviceAndLinks() {
        assertEquals(ok, call("vpnHaptic").json)
        assertEquals(ok, call("copyText", "secret", "label").json)
        val clip = app.activity.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("label secret", "${clip.description.label} ${clip.getItemAt(0).text}")
        DiagnosticLogStore.append(app.activity, "hello log")
        val log = call("exportDebugLog").data as String
        // The exported log starts with an App header and ends with the appended line, after a
        // space.
        assertTrue(log.startsWith("App: ") && log.endsWith(" hello log"))
        shadowOf(app.activity.packageManager).run {
            // Installs a package whose icon is a red ColorDrawable, so getAppIcon has an icon to
            // render as a PNG data URL.
            installPackage(PackageInfo().apply {
                packageName = "org.example.notes"
                applicationInfo = ApplicationInfo().apply { packageName = "org.example.notes" }
            })
            setApplicationIcon("org.example.notes", ColorDrawable(Color.RED))
        }
        assertTrue((call("getAppIcon", "org.example.notes").data as String).startsWith("data:image/png;base64,iVBORw0KGgo"))
        // A package name that fails a require check returns Kotlin's default "Failed requirement."
        // message as the error.
        assertEquals(err("Failed requirement."), call("getAppIcon", "bad name!").json)
        val pkg = app.activity.packageName
        // Sums up the launched intent as action, data string and package extra, with null where a
        // part is absent.
        fun open(method: String, vararg args: Any) = opened(method, *args).let { "${it.action} ${it.dataString} ${it.getStringExtra(Settings.EXTRA_APP_PACKAGE)}" }
        assertEquals("android.settings.VPN_SETTINGS null null", open("openVpnSettings"))
        assertEquals("${Settings.ACTION_APP_NOTIFICATION_SETTINGS} null $pkg", open("openNotificationSettings"))
        assertEquals("${Settings.ACTION_APPLICATION_DETAILS_SETTINGS} package:$pkg null", open("openBatterySettings"))
        assertEquals("${Intent.ACTION_VIEW} https://example.org/help null", open("openExternal", "https://example.org/help"))
        // openExternal launches ACTION_VIEW for an https link and refuses a file link with an
        // error.
        assertEquals(err("Недопустимая ссылка"), call("openExternal", "file:///x").json)
    }
}
