/*
 * Hosts the web UI in a WebView and links it to native code through AndroidVihtBridge: the page
 * calls the bridge, and the activity pushes VPN state and traffic to it with bridge.emit. Launch
 * extras are held as one-shot values until the bridge consumes them after pageReady, which is
 * called only while a trusted page has finished loading. System screens for VPN permission, QR
 * scanning and two native login apps are started for a result, and onActivityResult routes each
 * result back to the bridge by request code.
 */
package com.alrivio.vpn

import android.Manifest
import android.app.Activity
import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : Activity() {
    lateinit var bridge: AndroidVihtBridge
    lateinit var webView: WebView

    /**
     * Bound to the activity: cancelled in onDestroy, so no event outlives the page.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Kept up to date by the WebViewClient, because request() reads them from a binder thread
    // where webView.url may not be called.
    @Volatile private var pageUrl: String? = null
    /**
     * True only between a finished load of a trusted page and the next page start; an untrusted
     * page leaves it false.
     */
    @Volatile private var pageFinished = false
    @Volatile private var resumed = false

    /**
     * One-shot requests taken from intents and cleared by the consume methods below.
     */
    private var tileConnect = false
    private var openUpdates = false
    private var announcementId: String? = null
    /**
     * PKCE verifier and state of the login in flight; an empty state means none is pending.
     */
    private var vkVerifier = ""
    private var vkState = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        VihtHttp.initialize(this)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        bridge = AndroidVihtBridge(this, webView)
        // The page reaches the bridge as window.AndroidVihtBridge.
        webView.addJavascriptInterface(bridge, "AndroidVihtBridge")
        webView.webViewClient = object : WebViewClient() {
            // Navigation never leaves the trusted pages.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
                !trusted(request.url.toString())

            // Clearing pageFinished here keeps isUiReady false while a new page loads.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                pageUrl = url
                pageFinished = false
            }

            override fun onPageFinished(view: WebView, url: String?) {
                pageUrl = url
                // An untrusted URL leaves the page not ready, so pageReady is not called for it.
                pageFinished = trusted(url)
                if (pageFinished) bridge.pageReady()
            }
        }
        setContentView(webView)
        // A recreated activity does not replay the extras and deep link of its first intent.
        if (savedInstanceState == null) {
            // Extras are taken before the page loads and wait in the fields until pageReady
            // consumes them.
            takeExtras(intent)
            bridge.completeBrowserAuth(intent.data)
        }
        webView.loadUrl(UI_URL)
        // Each VPN state change pushes a full snapshot; both collectors run on the main thread and
        // stop with scope.
        scope.launch { VpnStatus.state.collect { bridge.emit("vpn-state", VpnStatus.snapshot()) } }
        scope.launch {
            VpnStatus.traffic.collect { bridge.emit("vpn-traffic", NetworkTrafficSampler.enrich(this@MainActivity, it)) }
        }
    }

    /**
     * setIntent makes later reads of intent see this one instead of the launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Delivered by pageReady() in onResume, which follows a new intent.
        takeExtras(intent)
        bridge.completeBrowserAuth(intent.data)
    }

    override fun onResume() {
        super.onResume()
        AppVisibility.isForeground = true
        resumed = true
        // pageReady emits app-visibility and app-resumed, and delivers what waited for the UI:
        // scans, invites and the tile, update and announcement extras.
        if (pageFinished) bridge.pageReady()
    }

    /**
     * The background event is sent before super.onPause, and resumed turns false so isUiReady
     * reports false.
     */
    override fun onPause() {
        AppVisibility.isForeground = false
        resumed = false
        bridge.emit("app-visibility", JSONObject().put("background", true))
        super.onPause()
    }

    override fun onDestroy() {
        // The scope is cancelled before the bridge closes, so no collector emits into a closed
        // bridge.
        scope.cancel()
        bridge.close()
        super.onDestroy()
    }

    /**
     * Prefix match on the full URL; a null URL is untrusted.
     */
    private fun trusted(url: String?) = url?.startsWith("https://service.example/") == true

    fun isTrustedPage(): Boolean = trusted(pageUrl)

    fun isUiReady(): Boolean = pageFinished && resumed

    private fun takeExtras(intent: Intent) {
        // Flags are ORed so a pending request survives a later intent that lacks the extra; the
        // announcement id is replaced only when a new one arrives.
        tileConnect = tileConnect || intent.getBooleanExtra(EXTRA_TILE_CONNECT, false)
        openUpdates = openUpdates || intent.getBooleanExtra(EXTRA_OPEN_UPDATES, false)
        announcementId = intent.getStringExtra(EXTRA_ANNOUNCEMENT_ID) ?: announcementId
    }

    /**
     * Each consume returns the pending value once and clears it, so a second call gives false or
     * null.
     */
    fun consumeTileConnect(): Boolean = tileConnect.also { tileConnect = false }

    fun consumeOpenUpdates(): Boolean = openUpdates.also { openUpdates = false }

    fun consumeOpenAnnouncement(): String? = announcementId.also { announcementId = null }

    fun launchVpnPermission(intent: Intent) {
        startActivityForResult(intent, REQUEST_VPN)
    }

    fun ensureNotificationPermission() {
        // Below API 33 notifications need no runtime permission, so nothing is requested.
        if (Build.VERSION.SDK_INT < 33 ||
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        ) return
        // connect() calls this from a background thread.
        runOnUiThread { requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS) }
    }

    suspend fun scanInvite(purpose: String): JSONObject {
        // The purpose is recorded before the scanner starts; the returned JSON only says that the
        // scanner was launched.
        AndroidSessionStore.beginScan(purpose, this)
        // The scan is handed to the system scanner app; its result arrives in onActivityResult.
        return withContext(Dispatchers.Main) {
            runCatching {
                // If no app handles the scan action, startActivityForResult throws and the result
                // reports ok=false.
                startActivityForResult(Intent(ACTION_SCAN).putExtra("SCAN_MODE", "QR_CODE_MODE"), REQUEST_SCAN)
            }.fold(
                { JSONObject().put("ok", true).put("started", true) },
                { JSONObject().put("ok", false).put("error", "Не найдено приложение для сканирования QR-кода") }
            )
        }
    }

    /**
     * Returns requested=true at once; the system's answer comes later on the main executor and is
     * stored as tileAdded, true both for a newly added and an already present tile.
     */
    fun addQuickTile(): JSONObject {
        // Below API 33 there is no request call, so the user has to add the tile by hand.
        if (Build.VERSION.SDK_INT < 33) {
            return JSONObject().put("ok", false).put("error", "Добавьте плитку вручную в панели быстрых настроек")
        }
        getSystemService(StatusBarManager::class.java).requestAddTileService(
            ComponentName(this, VihtTileService::class.java),
            applicationInfo.loadLabel(packageManager),
            Icon.createWithResource(this, R.drawable.ic_viht_tile),
            mainExecutor
        ) { result ->
            val added = result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED ||
                result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED
            getSharedPreferences("viht_ui_settings", MODE_PRIVATE).edit().putBoolean("tileAdded", added).apply()
        }
        return JSONObject().put("ok", true).put("requested", true)
    }

    fun launchNativeYandex() {
        startActivityForResult(Intent(ACTION_YANDEX_LOGIN), REQUEST_YANDEX)
    }

    fun launchNativeVk() {
        // PKCE: the verifier stays here, only its SHA-256 challenge and the state leave the app.
        val random = SecureRandom()
        // 32 random bytes give a 43-character verifier and 16 give a 22-character state; the
        // challenge is the 43-character base64url SHA-256 of the verifier.
        vkVerifier = randomToken(random, 32)
        vkState = randomToken(random, 16)
        val challenge = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(vkVerifier.toByteArray()))
        startActivityForResult(
            Intent(ACTION_VK_LOGIN)
                .putExtra("code_challenge", challenge)
                .putExtra("code_challenge_method", "S256")
                .putExtra("state", vkState),
            REQUEST_VK
        )
    }

    private fun randomToken(random: SecureRandom, size: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(size).also(random::nextBytes))

    /**
     * Results are matched only by request code; codes not listed are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_VPN -> bridge.onVpnPermissionResult(resultCode == RESULT_OK)
            // The scan result is stored off the main thread, then the pending scans are handed to
            // the page.
            REQUEST_SCAN -> scope.launch(Dispatchers.IO) {
                // A cancelled scan passes null, which still consumes the pending scan context.
                AndroidSessionStore.finishScan(this@MainActivity, data?.getStringExtra("SCAN_RESULT"))
                bridge.deliverPendingScans()
            }
            REQUEST_YANDEX -> {
                val token = data?.getStringExtra("token")
                // Success needs RESULT_OK and a non-blank token; any other outcome fails, flagged
                // as cancelled only for RESULT_CANCELED.
                if (resultCode == RESULT_OK && !token.isNullOrBlank()) bridge.completeNativeYandex(token)
                else bridge.failNativeYandex(resultCode == RESULT_CANCELED)
            }
            REQUEST_VK -> {
                val code = data?.getStringExtra("code")
                val deviceId = data?.getStringExtra("device_id")
                // A result whose state differs from the one sent is refused.
                if (resultCode == RESULT_OK && code != null && deviceId != null &&
                    vkState.isNotEmpty() && data.getStringExtra("state") == vkState
                ) bridge.completeNativeVk(code, deviceId, vkVerifier, vkState)
                else bridge.failNativeVk(resultCode == RESULT_CANCELED)
                // The state is cleared after any result, so a second result for the same launch
                // fails the state check.
                vkState = ""
            }
        }
    }

    companion object {
        const val EXTRA_TILE_CONNECT = "viht_tile_connect"
        const val EXTRA_OPEN_UPDATES = "viht_open_updates"
        const val EXTRA_ANNOUNCEMENT_ID = "viht_announcement_id"
        const val UI_URL = "https://service.example/app/"

        /**
         * Implicit actions of external apps for scanning and for the two native logins.
         */
        const val ACTION_SCAN = "com.google.zxing.client.android.SCAN"
        const val ACTION_YANDEX_LOGIN = "com.yandex.auth.action.YA_SDK_LOGIN"
        const val ACTION_VK_LOGIN = "com.vk.id.action.AUTH"
        /**
         * Request codes must stay distinct, since onActivityResult routes on them alone.
         */
        const val REQUEST_VPN = 1001
        const val REQUEST_SCAN = 1002
        const val REQUEST_YANDEX = 1003
        const val REQUEST_VK = 1004
        const val REQUEST_NOTIFICATIONS = 1005
    }
}
