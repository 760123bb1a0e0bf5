/*
 * The host side shared by the tests and the console: starts the stub server, runs MainActivity
 * under Robolectric, calls the page's JavaScript interface the way the page does, keeps every
 * callback and event the page receives, and plays the OS and the other host apps.
 */
package com.alrivio.vpn

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.work.WorkManager
import com.alrivio.vpn.stub.StubServer
import com.joaomgcd.taskerpluginlibrary.TaskerPluginConstants
import com.joaomgcd.taskerpluginlibrary.input.TaskerInput
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

/** One message the page received: a callback for a request id, or an event of a type. */
class PageMessage(val kind: String, val name: String, val data: Any?) {
    /** The data as JSON text, as the page gets it. */
    val json: String get() = if (data is String) JSONObject.quote(data) else data.toString()
    fun obj(): JSONObject = data as? JSONObject ?: JSONObject()
    override fun toString() = "$kind $name $json"

    companion object {
        private const val CALLBACK = "window.__vihtNativeCallback?.("
        private const val EVENT = "window.__vihtNativeEvent?.("

        fun parse(script: String): PageMessage? {
            val kind = when {
                script.startsWith(CALLBACK) -> "callback"
                script.startsWith(EVENT) -> "event"
                else -> return null
            }
            val inner = script.removePrefix(if (kind == "callback") CALLBACK else EVENT).removeSuffix(");")
            val parts = runCatching { JSONArray("[$inner]") }.getOrNull() ?: return PageMessage(kind, "?", inner)
            return PageMessage(kind, parts.optString(0), parts.opt(1).takeIf { it != JSONObject.NULL } ?: JSONObject.NULL)
        }
    }
}

class AppHarness {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    private var nextId = 0
    private val pendingResults = mutableListOf<ShadowActivity.IntentForResult>()

    /** Starts the stub server and MainActivity, and finishes the page load. */
    fun start(): AppHarness {
        StubServer.start()
        RecordingWebViewShadow.scripts.clear()
        connectWifi()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        pageFinished()
        return this
    }

    /** A Wi-Fi network with INTERNET and VALIDATED, as on a phone (Robolectric's has neither). */
    private fun connectWifi() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetwork ?: return
        if (manager.getNetworkCapabilities(network)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true) return
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(manager).setNetworkCapabilities(network, capabilities)
    }

    /**
     * A stored session as after a sign-in (a new session epoch): the stub's owner, or with
     * [guestState] a vg_ guest the stub holds in that state. Returns the access token.
     */
    fun signIn(guestState: String? = null): String {
        val (token, refresh) = if (guestState == null) StubServer.mintSession()
            else ("vg_" + "5a".repeat(32)).also { StubServer.guestState(it, guestState) } to null
        AndroidSessionStore.write(activity, JSONObject().put("accessToken", token).put("refreshToken", refresh)
            .put("ownerId", refresh?.let { StubServer.TEST_USER } ?: "guest:${token.substring(3, 19)}")
            .put("provider", if (refresh == null) "guest" else "yandex"))
        AndroidSessionStore.generation.incrementAndGet()
        return token
    }

    /** The WebView finished loading the web UI: MainActivity calls bridge.pageReady(). */
    fun pageFinished() {
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, MainActivity.UI_URL)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper with short sleeps until [done] holds or [timeoutMs] passes. */
    fun waitUntil(timeoutMs: Long = 15_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (done()) return true
            if (System.currentTimeMillis() >= end) return false
            Thread.sleep(20)
        }
    }

    /** Every callback and event the page received so far, oldest first. */
    fun messages(): List<PageMessage> = synchronized(RecordingWebViewShadow.scripts) {
        RecordingWebViewShadow.scripts.mapNotNull(PageMessage::parse)
    }

    fun events(type: String): List<PageMessage> = messages().filter { it.kind == "event" && it.name == type }

    /** Calls the JavaScript interface without waiting; returns the request id. */
    fun send(method: String, arguments: String = "[]", id: String = "r${++nextId}"): String {
        val bridge = shadowOf(activity.webView).getJavascriptInterface("AndroidVihtBridge") as AndroidVihtBridge
        bridge.request(id, method, arguments)
        return id
    }

    fun callback(id: String): PageMessage? = messages().firstOrNull { it.kind == "callback" && it.name == id }

    fun awaitCallback(id: String, timeoutMs: Long = 20_000): PageMessage =
        if (waitUntil(timeoutMs) { callback(id) != null }) callback(id)!! else throw AssertionError("No callback for $id")

    /** The way the page calls: request(id, method, argsJson), then the callback for that id. */
    fun request(method: String, arguments: String = "[]", timeoutMs: Long = 20_000): PageMessage =
        awaitCallback(send(method, arguments), timeoutMs)

    /** Waits for an event of [type] among the messages after index [since]. */
    fun awaitEvent(type: String, since: Int = 0, timeoutMs: Long = 20_000): PageMessage {
        val found = { messages().drop(since).firstOrNull { it.kind == "event" && it.name == type } }
        if (!waitUntil(timeoutMs) { found() != null }) throw AssertionError("No event $type")
        return found()!!
    }

    /** Runs [block] off the main thread (it may block on work posted to the main looper), idling meanwhile. */
    fun <T> offMain(timeoutMs: Long = 30_000, block: () -> T): T {
        var result: Result<T>? = null
        val thread = Thread { result = runCatching(block) }.apply { isDaemon = true; start() }
        if (!waitUntil(timeoutMs) { !thread.isAlive }) throw AssertionError("Timed out")
        return result!!.getOrThrow()
    }

    /** The OS delivers an intent to the running activity (single top): pause, onNewIntent, resume. */
    fun deliver(intent: Intent) {
        controller.pause()
        controller.newIntent(intent)
        controller.resume()
        idle()
    }

    /** Another app opens a deep link such as vihtvpn://auth/callback?... or vihtvpn://join?invite=... */
    fun openDeepLink(uri: String) =
        deliver(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(activity, MainActivity::class.java))

    private fun collectStarted() {
        while (true) {
            val started = shadowOf(activity).nextStartedActivityForResult ?: return
            if (started.requestCode >= 0) pendingResults.add(started)
        }
    }

    /**
     * The screens the app asked the OS to open since the last call, oldest first. Those started
     * for a result are left out: they stay pending for the lines that answer them.
     */
    fun startedScreens(): List<Intent> {
        idle(); collectStarted()
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.toList().asReversed()
        return started.filter { intent -> pendingResults.none { it.intent === intent } }
    }

    /** The pending activity-for-result request with [requestCode], if MainActivity started one. */
    fun pendingRequest(requestCode: Int): Intent? {
        idle(); collectStarted()
        return pendingResults.lastOrNull { it.requestCode == requestCode }?.intent
    }

    /** Answers the pending request with [requestCode]; false when none is pending. */
    fun answer(requestCode: Int, resultCode: Int, data: Intent? = null): Boolean {
        idle(); collectStarted()
        val request = pendingResults.lastOrNull { it.requestCode == requestCode } ?: return false
        pendingResults.removeAll { it.requestCode == requestCode }
        shadowOf(activity).receiveResult(request.intent, resultCode, data)
        idle()
        return true
    }

    /** The user answers the VPN permission dialog; once allowed, VpnService.prepare returns null. */
    fun vpnPermission(allow: Boolean): Boolean {
        if (allow) ShadowVpnService.setPrepareResult(null)
        return answer(MainActivity.REQUEST_VPN, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED)
    }

    /** The scanner app returns [text] (null: the scan was cancelled). */
    fun scan(text: String?): Boolean = answer(MainActivity.REQUEST_SCAN,
        if (text != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, text?.let { Intent().putExtra("SCAN_RESULT", it) })

    /** The Yandex ID app returns an OAuth token. */
    fun yandex(oauthToken: String): Boolean =
        answer(MainActivity.REQUEST_YANDEX, Activity.RESULT_OK, Intent().putExtra("token", oauthToken))

    /** The VK ID app returns a code for the state MainActivity sent. */
    fun vk(code: String, deviceId: String): Boolean {
        val state = pendingRequest(MainActivity.REQUEST_VK)?.getStringExtra("state") ?: return false
        return answer(MainActivity.REQUEST_VK, Activity.RESULT_OK,
            Intent().putExtra("code", code).putExtra("device_id", deviceId).putExtra("state", state))
    }

    /** The user backs out of the provider's sign-in. */
    fun nativeCancel(): Boolean = answer(MainActivity.REQUEST_YANDEX, Activity.RESULT_CANCELED) ||
        answer(MainActivity.REQUEST_VK, Activity.RESULT_CANCELED)

    /** The user taps the quick settings tile: its intent reaches MainActivity. */
    fun tapTile() {
        val app = RuntimeEnvironment.getApplication()
        val tile = Robolectric.buildService(VihtTileService::class.java).create().get()
        // On Android 14+ the tile hands the system a PendingIntent; Robolectric has no system to take it.
        val failure = runCatching { tile.onClick() }.exceptionOrNull()
        val started = shadowOf(app).nextStartedActivity?.takeIf { it.getBooleanExtra(MainActivity.EXTRA_TILE_CONNECT, false) }
            ?: PendingIntent.getActivity(app, 0, Intent(app, MainActivity::class.java),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)?.let { shadowOf(it).savedIntent }
            ?: throw AssertionError("The tile started nothing", failure)
        deliver(started)
    }

    /** The user lets the app request package installs (the "install unknown apps" setting). */
    fun allowInstalls() = shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)

    /** The device's installed apps as on a phone: this app with its launcher icon, and [label] under [packageName]. */
    fun installApps(packageName: String, label: String) = shadowOf(activity.packageManager).run {
        setApplicationIcon(activity.packageName, activity.getDrawable(R.mipmap.ic_launcher))
        installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
        })
        setApplicationIcon(packageName, ColorDrawable(Color.rgb(0x2E, 0x7D, 0x32)))
    }

    /** The user allows the app's notifications (the permission dialog or the system settings). */
    fun allowNotifications() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /** The notifications on show, newest last. */
    fun notifications(): List<Notification> =
        shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.sortedBy { it.`when` }

    /** A tap on a notification: its content intent reaches the app. */
    fun tap(notification: Notification) = deliver(shadowOf(notification.contentIntent).savedIntent)

    /** A push message from the messaging service. */
    fun push(announcementId: String) {
        val service = Robolectric.buildService(VihtMessagingService::class.java).create().get()
        offMain { service.onMessageReceived(RemoteMessage(mapOf("announcement_id" to announcementId))) }
    }

    /** The OS scheduler runs the queued work once. */
    fun runWork(): List<WorkManager.Run> = offMain { WorkManager.getInstance(RuntimeEnvironment.getApplication()).runQueued() }

    /** MacroDroid opens the plug-in's config activity; returns the token of the saved action (null if refused). */
    fun macroDroidToken(callingPackage: String = "com.arlosoft.macrodroid"): String? {
        val config = Robolectric.buildActivity(MacroDroidToggleActivity::class.java)
        shadowOf(config.get()).setCallingPackage(callingPackage)
        config.setup()
        val shadow = shadowOf(config.get())
        if (shadow.resultCode != Activity.RESULT_OK) return null
        val bundle: Bundle? = shadow.resultIntent?.getBundleExtra(TaskerPluginConstants.EXTRA_BUNDLE)
        return bundle?.getString("token")
    }

    /** MacroDroid runs the toggle action with [token]. */
    fun macroDroidToggle(token: String) = offMain {
        MacroDroidToggleRunner().run(RuntimeEnvironment.getApplication(), TaskerInput(AutomationTokenInput().also { it.token = token }))
    }

    /** MacroDroid runs the disconnect action with [token]. */
    fun macroDroidDisconnect(token: String) = offMain {
        MacroDroidDisconnectRunner().run(RuntimeEnvironment.getApplication(), TaskerInput(AutomationTokenInput().also { it.token = token }))
    }

    /**
     * The browser opens [url]: https redirects are followed; a redirect to vihtvpn://... is opened
     * as a deep link. Returns "<status> <location or first part of the body>".
     */
    fun browse(url: String): String {
        var target = url
        repeat(5) {
            if (target.startsWith("vihtvpn:")) { openDeepLink(target); return "deep link $target" }
            val connection = URL(target).openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            val status = connection.responseCode
            val location = connection.getHeaderField("Location")
            if (status in 300..399 && location != null) { target = location; return@repeat }
            val body = (if (status < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes().decodeToString() }.orEmpty()
            return "$status ${body.take(300)}"
        }
        return "too many redirects"
    }
}
