package com.alrivio.vpn

import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.PersistableBundle
import android.provider.Settings
import android.util.Base64
import android.view.HapticFeedbackConstants
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

class AndroidVihtBridge(private val activity: MainActivity, private val webView: WebView) {

    /**
     * SupervisorJob keeps one failed request from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val operation = AtomicLong(0L)
    private val connectLock = Mutex()
    private var connectingJob: Job? = null
    @Volatile
    private var closed = false
    private var lastUpdateCheck = 0L

    private var permission: CompletableDeferred<Boolean>? = null

    @Volatile
    private var pendingInvite: String? = null

    private val updates = AndroidUpdateBridge(activity) { data -> emit("update-progress", data) }

    /**
     * Fetched on every access rather than cached.
     */
    private val preferences get() = activity.getSharedPreferences("viht_ui_settings", Context.MODE_PRIVATE)

    fun respond(id: String, data: Any) {
        // Strings become quoted JS string literals. Other values are inserted raw, so their
        // toString() must already be valid JSON.
        val encoded = if (data is String) JSONObject.quote(data) else data.toString()
        activity.runOnUiThread {
            // Checked on the UI thread at delivery time, because the page may have navigated or
            // the bridge may have closed since the request.
            if (closed || !activity.isTrustedPage()) return@runOnUiThread
            webView.evaluateJavascript("window.__vihtNativeCallback?.(${JSONObject.quote(id)},$encoded);", null)
        }
    }

    fun emit(type: String, data: JSONObject, sessionEpoch: Long? = null) {
        activity.runOnUiThread {
            if (closed || !activity.isTrustedPage()) return@runOnUiThread
            // Events bound to a session epoch are dropped if the session changed after they were
            // produced.
            if (sessionEpoch != null && sessionEpoch != AndroidSessionStore.sessionEpoch()) return@runOnUiThread
            webView.evaluateJavascript("window.__vihtNativeEvent?.(${JSONObject.quote(type)},$data);", null)
        }
    }

    private fun ok(): JSONObject = JSONObject().put("ok", true)

    private fun error(message: String): JSONObject =
        JSONObject().put("ok", false).put("error", message)

    // Вызывается из JavaScript страницы; запрос обрабатывается асинхронно.
    @JavascriptInterface
    fun request(id: String, method: String, arguments: String) {
        if (closed) return
        // Oversized or untrusted calls are dropped silently, and no callback is ever sent for
        // them.
        if (!activity.isTrustedPage() || id.length > 160 || arguments.length > 256_000)
            return
        // The epoch is captured now, so the handler can tell whether the session changed while it
        // ran.
        val epoch = AndroidSessionStore.sessionEpoch()
        scope.launch { handleRequest(arguments, method, epoch, id) }
    }

    /**
     * Routes named bridge calls from a UI layer to Android-side handlers and sends each result back
     * under the caller's id. handleRequest wraps dispatchRequest: the method name picks a branch, the
     * arguments arrive as JSON array text, and each branch either returns a value or throws. Thrown
     * exceptions become error responses, while a cancellation is answered only if the bridge is not
     * yet closed. Branches that touch the UI or system services switch to the main dispatcher, the
     * connection check switches to IO, and the request epoch is passed on only to payment handling.
     *
     * Each request gets one response for its id, with one exception: a cancellation that arrives after
     * the bridge is closed is dropped.
     */
    private suspend fun handleRequest(arguments: String, method: String, requestEpoch: Long, id: String) {
        try {
            respond(id, dispatchRequest(arguments, method, requestEpoch))
        } catch (failure: CancellationException) {
            // Once the bridge is closed, nothing is sent back for a cancelled request.
            if (!closed) {
                respond(id, error("Операция отменена").put("cancelled", true))
            }
        } catch (failure: Exception) {
            // Any other exception becomes an error response carrying its message, or a generic text
            // when the message is null. This includes JSON errors from malformed or missing arguments
            // and a failed check in a branch.
            respond(id, error(failure.message ?: "Не удалось выполнить действие"))
        }
    }

    /**
     * The arguments are parsed as a JSON array before the method is matched, so even calls that take
     * no arguments need valid array text. Values are then read by position. An unknown method name
     * returns an error object instead of throwing.
     */
    private suspend fun dispatchRequest(arguments: String, method: String, requestEpoch: Long): Any {
        val arr = JSONArray(arguments)
        when (method) {
            "getAppVersion" -> return "2.0.1.29"
            "getDesktopPreferences" -> return JSONObject().put("notifyUpdate", preferences.getBoolean("notifyUpdate", true))
            "setDesktopPreferences" -> {
                val next = arr.getJSONObject(0)
                // Only these three keys are merged into the stored vpnSettings JSON. Other stored
                // fields are kept, and keys missing from the request keep their old values. For
                // example, sending {"autoReconnect":false} over a stored {"notifyNews":true} gives
                // {"notifyNews":true,"autoReconnect":false}.
                if (next.has("notifyNews") || next.has("autoReconnect") || next.has("sendDiagnostics")) {
                    val current = JSONObject(preferences.getString("vpnSettings", "{}") ?: "{}")
                    listOf("notifyNews", "autoReconnect", "sendDiagnostics").forEach { key ->
                        if (next.has(key)) current.put(key, next.getBoolean(key))
                    }
                    // commit writes synchronously and returns false on failure, and check then throws.
                    // So a failed write reports an error, and announcements are rescheduled only after
                    // the new settings are saved.
                    check(preferences.edit().putString("vpnSettings", current.toString()).commit())
                    AppAnnouncements.schedule(activity)
                }
                if (next.has("notifyUpdate")) {
                    // notifyUpdate is saved with an asynchronous apply. The same flag is then passed
                    // to the update settings store, and the scheduler is resynced.
                    preferences.edit().putBoolean("notifyUpdate", next.getBoolean("notifyUpdate")).apply()
                    UpdateSettingsStore.setAutoCheckEnabled(activity, next.getBoolean("notifyUpdate"))
                    UpdateScheduler.sync(activity)
                }
                return ok()
            }
            "readAnnouncement" -> return AppAnnouncements.read(activity, arr.getString(0), arr.getString(1))
            "getAnnouncements" -> return AppAnnouncements.refresh(activity, false)
            "getSystemInfo" -> return JSONObject()
                .put("platform", "android")
                .put("deviceModel", VihtPreferences.deviceModel)
                .put("hwid", VihtPreferences.getHwid(activity))
                .put("manualConnectOnly", false)
            "cacheUiSnapshot" -> { AndroidSessionStore.cacheUi(activity, arr.getJSONObject(0)); return ok() }
            "getUiSnapshot" -> return ok().put("snapshot", AndroidSessionStore.uiSnapshot(activity) ?: JSONObject.NULL)
                .put("vpn", VpnStatus.snapshot())
            "vpnHaptic" -> { withContext(Dispatchers.Main) { vibrateHaptic() }; return ok() }
            "pingServers" -> return ping(arr.getJSONArray(0))
            "vpnConnect" -> return connect(arr.getJSONObject(0), arr.optJSONObject(1) ?: JSONObject())
            "vpnDisconnect" -> { disconnect(); return ok() }
            "getVpnStatus" -> return VpnStatus.snapshot()
            "vpnUpdateSettings" -> return applySettings(arr.getJSONObject(0))
            "checkForUpdates" -> return updates.check()
            "getUpdateStatus" -> return updates.status()
            "downloadUpdate" -> return updates.download(arr.getJSONObject(0))
            "applyUpdateAndRestart" -> return updates.install(arr.getJSONObject(0))
            "getVpnEngineInfo" -> {
                // Parsed only; the value itself is not used here.
                JSONObject(preferences.getString("vpnSettings", "{}") ?: "{}")
                // The engine and adapter labels below depend on two separate facts: whether the shared
                // status says connected, and whether a runtime instance currently exists.
                val connected = VpnStatus.state.value == VpnConnectionState.CONNECTED
                val engineRunning = XrayHevRuntime.active != null
                // While connected, the engine label is the runtime's last engine; otherwise it is a
                // fixed text. For the adapter, a disconnected state gives a fixed text, a live runtime
                // gives the tunnel label, and connected without a runtime gives the fallback label.
                return ok()
                    .put(
                        "engine",
                        if (connected) XrayHevRuntime.lastEngine
                        else "Xray 26.10.31 · резервное ядро автоматически"
                    )
                    .put(
                        "adapter",
                        when {
                            !connected -> "Android VpnService · выбирается при подключении"
                            engineRunning -> "hev-socks5-tunnel 2.19.3"
                            else -> "Android VpnService / gVisor"
                        }
                    )
            }
            "getAppIcon" -> return AndroidInstalledApps.icon(activity, arr.getString(0))
            "setLoginItemSettings" -> return error("Автозапуск Windows недоступен на Android")
            "getLoginItemSettings" -> return JSONObject().put("openAtLogin", false).put("startMinimized", false)
            "getStoredOwnerSession" -> return AndroidSessionStore.storedSession(activity)
            "getOwnerSession" -> {
                // The options object is optional and rejectedToken is read with optString, so a call
                // without either does not throw.
                val options = arr.optJSONObject(0) ?: JSONObject()
                return try {
                    ok().put("token", AndroidSessionStore.getToken(activity, options.optString("rejectedToken")))
                } catch (failure: SessionFailure) {
                    // Only a session failure becomes an error carrying the unauthorized flag; other
                    // exceptions from getToken propagate to handleRequest.
                    error(failure.message ?: "Войдите заново").put("unauthorized", failure.unauthorized)
                }
            }
            "cabinetRequest" -> return AndroidCabinetApi.request(activity, arr.getJSONObject(0))
            "ackScanResult" -> { AndroidSessionStore.acknowledgeScan(activity, arr.getString(0)); return ok() }
            "fetchSubscription" -> {
                val link = arr.getString(0)
                // Blank links and links of 512 characters or more are rejected before any token lookup
                // or network call.
                if (link.isBlank() || link.length >= 512) throw IllegalArgumentException("Не найдена подписка")
                val token = AndroidSessionStore.getToken(activity)
                // Tokens with the vg_ prefix take the guest path, which returns before the link-based
                // request. On this path the link is not sent; the token goes in a bearer header, with
                // a 60-second timeout.
                if (token.startsWith("vg_")) {
                    val response = VihtHttp.request(
                        "https://service.example/api/cabinet-api?action=guest-config",
                        headers = mapOf("Authorization" to "Bearer $token", "x-hwid" to VihtPreferences.getHwid(activity)),
                        readTimeoutMs = 60000
                    )
                    // The guest access state is derived from the status and body, and it is recorded
                    // only when non-blank. On failure it is also returned to the caller.
                    val nextAccessState = GuestSessionPolicy.state(response.status, response.body)
                    if (nextAccessState.isNotBlank()) {
                        AndroidSessionStore.recordGuestAccess(activity, token, nextAccessState)
                    }
                    return if (response.status in 200..299) ok().put("body", response.body)
                    else {
                        // runCatching covers bodies that are not JSON. A missing or blank error field
                        // falls back to a message that ends with the status, for example HTTP 403.
                        val message = runCatching { JSONObject(response.body).optString("error") }.getOrDefault("")
                            .ifBlank { "Не удалось загрузить гостевую подписку: HTTP ${response.status}" }
                        error(message).put("guestAccessState", nextAccessState)
                    }
                }
                // The link is URL-encoded into the query, so characters such as & or # inside it
                // cannot break the query string.
                val url = "https://service.example/api/subscription-link?format=json&token=${URLEncoder.encode(link, "UTF-8")}"
                val response = VihtHttp.request(
                    url,
                    headers = mapOf(
                        "Accept" to "application/json, text/plain",
                        "User-Agent" to "VihtVPN-Android/2.0.1.29",
                        "x-hwid" to VihtPreferences.getHwid(activity),
                        "x-device-model" to VihtPreferences.deviceModel,
                        "x-device-os" to "Android",
                        "x-app-name" to "Viht Android",
                        "x-app-version" to "2.0.1.29"
                    )
                )
                // Any status from 200 to 299 returns the raw body; any other status becomes an error
                // naming it.
                return if (response.status in 200..299) ok().put("body", response.body)
                    else error("Не удалось загрузить подписку: HTTP ${response.status}")
            }
            "getVpnNotificationSettings" -> return ok()
                .put("enabled", VpnNotification.enabled(activity))
                .put("tileAdded", preferences.getBoolean("tileAdded", false))
            "addQuickTile" -> {
                return withContext(Dispatchers.Main) { addQuickTile() }
            }
            "clearOwnerSession" -> { AuthCallbackServer.stop(); AndroidSessionStore.clear(activity); return ok() }
            "startAuthServer" -> {
                val provider = arr.getString(0)
                // Any running callback server is stopped before a new browser sign-in starts. The
                // provider is saved only after start returns, so a failed start leaves the stored
                // provider unchanged.
                AuthCallbackServer.stop()
                return JSONObject().put("callbackUrl", AndroidBrowserAuth.start(activity.applicationContext, provider))
                    .also { preferences.edit().putString("provider", provider).apply() }
            }
            "startNativeYandex" -> {
                // A pending browser sign-in is cancelled before the native flow starts on the main
                // thread. The next branch keeps the same order.
                AndroidBrowserAuth.cancel(activity)
                withContext(Dispatchers.Main) { startNativeYandexAuth() }
                return ok().put("available", true)
            }
            "startNativeVk" -> {
                AndroidBrowserAuth.cancel(activity)
                withContext(Dispatchers.Main) { startNativeVkAuth() }
                return ok().put("available", true)
            }
            "cancelAuthServer" -> { AuthCallbackServer.stop(); AndroidBrowserAuth.cancel(activity); return ok() }
            "guestInvite" -> {
                val action = arr.getString(0)
                val params = arr.getString(1)
                val response = GuestInviteApi.request(activity, action, params)
                // Only the accept action emits auth-success and stores the guest provider. The token
                // is then removed from the returned object, so it reaches the UI only through the
                // event.
                if (arr.getString(0) == "accept") {
                    preferences.edit().putString("provider", "guest").apply()
                    emit("auth-success", JSONObject().put("token", response.getString("token"))
                        .put("originalToken", response.getString("token")).put("provider", "guest"))
                    response.remove("token")
                }
                return response
            }
            "scanInvite" -> return activity.scanInvite(arr.optJSONObject(0)?.optString("purpose") ?: "guest")
            "inviteQr" -> {
                val source = arr.getString(0)
                // Three forms are accepted, each with its own length limit. For example, a join link
                // of 150 characters is refused. The device-invite form must end in exactly 64
                // lowercase hex digits, because matches checks the whole string.
                val allowed = (source.startsWith("https://service.example/join#") && source.length < 120) ||
                    (source.startsWith("incy://crypt1/") && source.length < 2048) ||
                    source.matches(Regex("""https://service\.example/api/device-invite\?ios_token=[a-f0-9]{64}"""))
                if (!allowed) throw IllegalArgumentException("Некорректная ссылка приглашения")
                val matrix = QRCodeWriter().encode(source, BarcodeFormat.QR_CODE, 600, 600)
                val bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)
                // Each pixel index maps to column it % 600 and row it / 600, the row-major order that
                // setPixels expects with a stride of 600. For example, index 1205 reads cell x=5, y=2,
                // and 360_000 is 600 times 600.
                val pixels = IntArray(360_000) { if (matrix[it % 600, it / 600]) Color.BLACK else Color.WHITE }
                bitmap.setPixels(pixels, 0, 600, 0, 0, 600, 600)
                val output = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
                // The bitmap is recycled once its PNG bytes are in the buffer. Those bytes are
                // returned as a base64 data URL with no line breaks.
                bitmap.recycle()
                return ok().put("dataUrl", "data:image/png;base64," +
                    Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP))
            }
            "syncServers" -> { syncServers(arr.getJSONArray(0)); return ok() }
            "copyText" -> { withContext(Dispatchers.Main) { copyText(arr) }; return ok() }
            "exportDebugLog" -> return VpnPerformanceSnapshot.capture(activity) + "\n" +
                DiagnosticLogStore.entries(activity).joinToString("\n").takeLast(350_000)
            "checkVpnConnection" -> return withContext(Dispatchers.IO) { checkVpnConnection(arr) }
            "openVpnSettings" -> { openIntent(Intent("android.settings.VPN_SETTINGS")); return ok() }
            "openNotificationSettings" -> {
                openIntent(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)); return ok() }
            "openBatterySettings" -> {
                openIntent(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${activity.packageName}")
                    )
                )
                return ok()
            }
            "openVpnNotificationSettings" ->
                {
                    // When app notifications are off, the app-level notification page opens instead of
                    // the autovless_vpn channel page. The channel extra is still attached.
                    val enabled = activity.getSystemService(NotificationManager::class.java).areNotificationsEnabled()
                    val action = if (enabled) Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
                    else Settings.ACTION_APP_NOTIFICATION_SETTINGS
                    val intent = Intent(action)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                        .putExtra(Settings.EXTRA_CHANNEL_ID, "autovless_vpn")
                    openIntent(intent); return ok()
                }
            "openPayment" -> {
                val paymentUrl = arr.getString(0)
                // The payment URL must pass the isEntry check before any screen opens.
                if (!PlategaCheckout.isEntry(paymentUrl)) {
                    throw IllegalArgumentException("Недопустимая ссылка оплаты")
                }
                // An attempt value that fails validAttempt is dropped rather than forwarded.
                val attempt = arr.optString(2).takeIf(AndroidPaymentTelemetry::validAttempt).orEmpty()
                // The request epoch goes to the payment screen along with the URL, label and attempt.
                openIntent(Intent(activity, PaymentActivity::class.java)
                    .putExtra("paymentUrl", paymentUrl)
                    .putExtra("paymentLabel", arr.optString(1))
                    .putExtra("paymentAttempt", attempt)
                    .putExtra("paymentEpoch", requestEpoch))
                return ok()
            }
            "paymentTelemetry" -> {
                AndroidPaymentTelemetry.report(activity, arr.getJSONObject(0), requestEpoch)
                return ok()
            }
            "openExternal" -> {
                val uri = Uri.parse(arr.getString(0))
                // Only http and https URIs are opened. A URI without a scheme has a null scheme and is
                // rejected too, as are schemes such as file or intent.
                if (uri.scheme !in setOf("https", "http")) {
                    throw IllegalArgumentException("Недопустимая ссылка")
                }
                openIntent(Intent(Intent.ACTION_VIEW, uri))
                return ok()
            }
            else -> return error("Недоступный метод Android: $method")
        }
    }

    private suspend fun startNativeYandexAuth() {
        activity.launchNativeYandex()
    }

    private suspend fun startNativeVkAuth() {
        activity.launchNativeVk()
    }

    private suspend fun checkVpnConnection(args: JSONArray): JSONObject {
        // optJSONObject gives null when the first argument is missing or not an object.
        return VpnDiagnostics.check(activity, args.optJSONObject(0))
    }

    private suspend fun vibrateHaptic(): Boolean {
        // False when the view did not perform the haptic feedback.
        return activity.window.decorView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    }

    private suspend fun copyText(args: JSONArray) {
        // getString throws JSONException when index 0 is missing.
        val text = args.getString(0)
        // Texts over 400,000 characters throw IllegalArgumentException before the clipboard is
        // touched.
        require(text.length <= 400_000)
        // A blank label is replaced by a default label before the text goes to the clipboard.
        val clip = ClipData.newPlainText(args.optString(1).ifBlank { "Viht" }, text)
        // Mark the copied text as sensitive so the system hides it in clipboard previews.
        if (Build.VERSION.SDK_INT >= 33) clip.description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
        (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(clip)
    }

    /**
     * Returns addQuickTile's JSONObject as is, with no checks added here.
     */
    private suspend fun addQuickTile(): JSONObject {
        return activity.addQuickTile()
    }

    suspend fun openIntent(intent: Intent) = withContext(Dispatchers.Main) {
        activity.startActivity(intent)
    }

    fun onVpnPermissionResult(granted: Boolean) {
        permission?.complete(granted)
        permission = null
    }

    suspend fun connect(server: JSONObject, settings: JSONObject): JSONObject {
        // A second connect is rejected rather than queued. This early return sits outside the try,
        // so the finally block never unlocks a mutex this call did not take.
        if (!connectLock.tryLock()) return error("Подключение уже выполняется")
        val requestId = operation.incrementAndGet()
        // Stored so disconnect() can cancel an in-flight connect.
        connectingJob = currentCoroutineContext()[Job]
        var transferredToService = false
        try {
            if (VpnStatus.state.value == VpnConnectionState.CONNECTED ||
                VpnStatus.state.value == VpnConnectionState.CONNECTING
            ) return error("Сначала отключите текущее VPN-подключение")
            val session = AndroidSessionStore.storedSession(activity)
            if (session.optString("token").startsWith("vg_")) {
                val profileResponse = AndroidCabinetApi.request(
                    activity,
                    JSONObject().put("action", "profile")
                )
                if (DeviceAccessPolicy.denied(profileResponse) ||
                    !profileResponse.optBoolean("ok")
                ) {
                    return error(
                        profileResponse.optString("error").ifBlank { "Доступ к VPN отключён владельцем подписки" }
                    )
                }
                val profile = profileResponse.optJSONObject("data")?.optJSONObject("profile")
                if (profile == null || !SubscriptionPolicy
                        .active(profile)
                ) return error("Подписка владельца не активна")
            }
            // Either key is accepted. A blank link fails require(), and the general Exception
            // handler returns its message to the page.
            val link = server.optString("vless_uri")
                .ifBlank { server.optString("vlessUri") }
                .also { require(it.isNotBlank()) { "Нет актуального ключа. Синхронизируйте подписку." } }
            // Parse errors carry no message: the page gets their localized text.
            val profile = try { ConnectionProfileParser.parse(link) } catch (failure: IllegalArgumentException) {
                throw IllegalArgumentException(localizedVpnMessage(failure, activity), failure)
            }
            val config = VihtVpnConfig.build(profile, settings)
            check(XrayConfigBuilder.supported(config)) { "Новое ядро поддерживает VLESS, VMess, Trojan и Shadowsocks" }

            val preparation = VpnService.prepare(activity)
            if (preparation != null) {
                val approval = CompletableDeferred<Boolean>()
                permission = approval
                withContext(Dispatchers.Main) { activity.launchVpnPermission(preparation) }
                // Cancelling the caller stops this wait but leaves the deferred uncompleted.
                val granted = withTimeout(60_000) { approval.await() }
                if (!granted) {
                    VpnStatus.fail("Разрешение на VPN не получено", false)
                    return error("Разрешение на VPN не получено")
                }
            }
            // disconnect() increments the counter, so a disconnect during the permission dialog
            // makes this stale connect give up before saving anything.
            if (requestId != operation.get()) {
                return error("Подключение отменено").put("cancelled", true)
            }

            val serverId = server.getString("id")
            val saved = ConnectionStore.loadAll(activity)
                .filterNot { it.id == serverId } +
                SavedConnection(serverId, server.optString("name", "Viht"), link)
            ConnectionStore.saveAll(activity, saved)
            ConnectionStore.select(activity, serverId)
            // Settings are persisted only once the connect is committed. applySettings relies on
            // this when it rolls back.
            preferences.edit().putString("vpnSettings", settings.toString()).apply()
            activity.ensureNotificationPermission()
            VpnStatus.set(VpnConnectionState.CONNECTING)
            AutoVlessVpnService.start(activity, config, serverId)
            // From here, cancelling the caller no longer stops the service, because the service
            // now owns the connection.
            transferredToService = true
            val state = withTimeout(30_000) { connectState(serverId) }
            return if (state == VpnConnectionState.CONNECTED) ok()
            else error(VpnStatus.lastError ?: "Не удалось подключиться")
        } catch (_: TimeoutCancellationException) {
            AutoVlessVpnService.stop(activity)
            VpnStatus.fail("Время подключения истекло. Повторите попытку.", false)
            return error("Время подключения истекло. Повторите попытку.")
        } catch (cancelled: CancellationException) {
            // Only undo the start if the service never received the config and no later connect or
            // disconnect has bumped the operation counter since. Otherwise the newer operation
            // owns the VPN state.
            if (!transferredToService && requestId == operation.get()) {
                AutoVlessVpnService.stop(activity)
                VpnStatus.set(VpnConnectionState.DISCONNECTED)
            }
            throw cancelled
        } catch (exception: Exception) {
            AutoVlessVpnService.stop(activity)
            VpnStatus.fail(exception.message ?: "Не удалось запустить VPN", false)
            return error(VpnStatus.lastError ?: "Не удалось запустить VPN")
        } finally {
            permission = null
            connectingJob = null
            connectLock.unlock()
        }
    }

    suspend fun disconnect() {
        VpnStatus.markManualStop()
        operation.incrementAndGet()
        // Resumes a connect waiting on the permission dialog with a denial instead of leaving it
        // until the 60 s timeout.
        permission?.complete(false)
        permission = null
        // Skips cancelling when disconnect runs inside the connecting coroutine itself, which
        // would otherwise cancel its own caller.
        connectingJob?.takeIf { it != currentCoroutineContext()[Job] }?.cancel()
        AutoVlessVpnService.stop(activity)
        withTimeout(15_000) { disconnectWait() }
    }

    /**
     * ERROR ends the wait for any id; CONNECTED counts only for id.
     */
    private suspend fun connectState(id: String) = VpnStatus.state.first { state ->
        state == VpnConnectionState.CONNECTED && VpnStatus.activeConnectionId.value == id ||
            state == VpnConnectionState.ERROR
    }

    /**
     * Both DISCONNECTED and ERROR end the wait; the matching state is returned.
     */
    private suspend fun disconnectWait() = VpnStatus.state.first {
        it == VpnConnectionState.DISCONNECTED || it == VpnConnectionState.ERROR
    }

    suspend fun applySettings(settings: JSONObject): JSONObject {
        VpnBypassSettings.domains(settings)
        VpnBypassSettings.packages(settings)
        val previous = JSONObject(preferences.getString("vpnSettings", "{}") ?: "{}")
        DiagnosticLogStore.setDetailedEnabled(
            activity,
            settings.optBoolean("detailedLogs", false)
        )
        val changed = previous.optBoolean("legacyVpnCore", false) !=
            settings.optBoolean("legacyVpnCore", false) ||
            previous.optBoolean("detailedLogs", false) != settings.optBoolean("detailedLogs", false) ||
            listOf("bypassRussia", "dnsAdblock", "allowLan").any {
                // A missing flag counts as true on both sides, so an absent key and an explicit
                // true compare equal.
                previous.optBoolean(it, true) != settings.optBoolean(it, true)
            } || VpnBypassSettings.domains(previous) != VpnBypassSettings.domains(settings) ||
            VpnBypassSettings.packages(previous) != VpnBypassSettings.packages(settings)
        val currentState = VpnStatus.state.value
        // Changing settings mid-connect is refused rather than interrupting the attempt.
        if (changed && currentState == VpnConnectionState.CONNECTING) {
            return error("Дождитесь завершения подключения")
        }
        // Unchanged settings, or no live tunnel, need no reconnect, so they are just saved.
        if (!changed || currentState in setOf(
                VpnConnectionState.DISCONNECTED,
                VpnConnectionState.ERROR
            )
        ) {
            preferences.edit().putString("vpnSettings", settings.toString()).apply()
            AppAnnouncements.schedule(activity)
            return ok()
        }

        val selected = ConnectionStore.selected(activity)
            ?: return error("Не найден текущий ключ")
        val server = JSONObject()
            .put("id", selected.id)
            .put("name", selected.name)
            .put("vless_uri", selected.link)
        disconnect()
        val result = connect(server, settings)
        if (result.optBoolean("ok")) return result
        preferences.edit().putString("vpnSettings", previous.toString()).apply()
        // A failed reconnect restores the stored previous settings and tries to reconnect with
        // them. The result of this retry is ignored and the original error is returned.
        runCatching { connect(server, previous) }
        return result
    }

    fun syncServers(array: JSONArray) {
        // Entries without a link are skipped. A missing "id" throws, and nothing is saved in that
        // case. The saved list is replaced entirely.
        val result = (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val link = item.optString("vless_uri").ifBlank { item.optString("vlessUri") }
            if (link.isBlank()) null else SavedConnection(
                item.getString("id"),
                item.optString("name", "Viht"),
                link
            )
        }
        ConnectionStore.saveAll(activity, result)
    }

    suspend fun ping(array: JSONArray): JSONObject = coroutineScope {
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE)
            as ConnectivityManager
        val physical = PhysicalNetworks.ranked(connectivity).firstOrNull()
        // At most the first 32 servers are pinged, all in parallel. A failed ping maps to JSON
        // null.
        val results = (0 until minOf(array.length(), 32)).map { index ->
            async { pingServer(array, index, physical) }
        }.awaitAll()
        JSONObject().apply {
            results.forEach { (id, delay) -> put(id, delay ?: JSONObject.NULL) }
        }
    }

    private fun pingServer(
        connections: JSONArray,
        index: Int,
        network: Network?,
    ): Pair<String, Int?> {
        val connection = connections.getJSONObject(index)
        val ping = runCatching {
            // Without a network no probe runs and the ping is null.
            val boundNetwork = network ?: return@runCatching null
            val uri = URI(connection.getString("vless_uri"))
            val host = connection.optString("host").takeIf(String::isNotBlank) ?: uri.host
            // Falls back to the URI port, or 443 when the URI has none.
            val port = connection.optInt("port", uri.port.takeIf { it >= 0 } ?: 443)
            // Clamped to 900..1500 ms, so 5000 becomes 1500.
            val timeout = connection.optInt("timeoutMs", 1200).coerceIn(900, 1500)
            // Try at most two resolved addresses; the first successful connect time wins.
            boundNetwork.getAllByName(host).take(2).firstNotNullOfOrNull { address ->
                runCatching {
                    boundNetwork.socketFactory.createSocket().use { socket ->
                        val started = System.nanoTime()
                        socket.connect(InetSocketAddress(address, port), timeout)
                        // Floor of 1 ms so a fast connect never reports 0.
                        max(1, ((System.nanoTime() - started) / 1_000_000).toInt())
                    }
                }.getOrNull()
            }
        }.getOrNull()
        // A missing id throws here, outside the runCatching.
        return connection.getString("id") to ping
    }

    private fun deliverInvite() {
        if (!activity.isUiReady()) return
        val invite = pendingInvite ?: return
        // Cleared before emitting so an invite is delivered once. If the UI is not ready, the
        // invite stays pending until pageReady().
        pendingInvite = null
        emit("invite-open", JSONObject().put("invite", invite))
    }

    fun failNativeYandex(cancelled: Boolean = false) {
        emit(
            "auth-error",
            error("Не удалось войти через Яндекс ID.")
                .put("cancelled", cancelled)
                .put("yandexNative", true)
        )
    }

    fun failNativeVk(cancelled: Boolean = false) {
        emit(
            "auth-error",
            error("Не удалось войти через VK ID.")
                .put("cancelled", cancelled)
                .put("nativeProvider", "vk")
        )
    }

    fun completeNativeYandex(oauthToken: String) {
        completeNativeSignIn(
            "yandex",
            mapOf("Authorization" to "OAuth $oauthToken"),
            JSONObject(),
            ::failNativeYandex
        )
    }

    fun completeNativeVk(code: String, deviceId: String, verifier: String, state: String) {
        completeNativeSignIn(
            "vk",
            emptyMap(),
            JSONObject()
                .put("code", code)
                .put("deviceId", deviceId)
                .put("verifier", verifier)
                .put("state", state),
            ::failNativeVk
        )
    }

    private fun completeNativeSignIn(
        provider: String,
        headers: Map<String, String>,
        request: JSONObject,
        onFailure: (Boolean) -> Unit
    ) {
        scope.launch {
            try {
                val response = VihtHttp.request(
                    "https://auth.example/api/$provider-android-session",
                    "POST",
                    headers,
                    request.toString(),
                    if (provider == "vk") 40_000 else 15_000,
                )
                if (response.status !in 200..299) {
                    // A backend 401 is reported with the cancelled flag set. Other failures report
                    // it as false.
                    onFailure(response.status == 401)
                    return@launch
                }
                // A non-JSON body or missing token throws here and ends in onFailure(false).
                val session = JSONObject(response.body)
                val token = AndroidSessionStore.accept(
                    activity,
                    session.getString("access_token"),
                    session.getString("refresh_token"),
                    provider,
                )
                // The provider is saved only after the store accepts the tokens.
                preferences.edit().putString("provider", provider).apply()
                emit(
                    "auth-success",
                    JSONObject()
                        .put("token", token)
                        .put("originalToken", token)
                        .put("provider", provider),
                )
            } catch (failure: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being reported through
                // onFailure.
                throw failure
            } catch (failure: Exception) {
                onFailure(false)
            }
        }
    }

    fun completeBrowserAuth(uri: Uri?) {
        if (uri?.scheme == "vihtvpn" && uri.host == "join") {
            val invite = uri.getQueryParameter("invite")
                ?.takeIf { it.matches(Regex("[a-f0-9]{64}")) }
            if (invite != null) {
                pendingInvite = invite
                deliverInvite()
            }
            return
        }
        if (uri?.scheme != "vihtvpn" || uri.host != "auth" || uri.path != "/callback") return
        scope.launch {
            runCatching { AndroidBrowserAuth.complete(activity.applicationContext, uri) }
                .onSuccess { (token, provider) ->
                    emit("auth-success",
                        JSONObject().put("token", token).put("originalToken", token).put("provider", provider))
                }
                .onFailure { if (it is CancellationException) return@onFailure
                    // Errors that are not Exceptions are rethrown instead of being shown as a
                    // sign-in message.
                    if (it !is Exception) throw it
                    emit("auth-error", error(it.message
                        ?: "Не удалось завершить вход. Начните вход заново."))
                }
        }
    }

    fun requestQuickConnect() {
        emit("quick-connect", JSONObject())
    }

    fun deliverPendingScans() {
        if (!activity.isUiReady()) return
        scope.launch {
            AndroidSessionStore.pendingScan(activity)?.let {
                val event = if (it.optString("purpose") == "owner-pair") "owner-pair-scan"
                else "guest-scan-result"
                emit(event, it)
            }
        }
    }

    fun pageReady() {
        emit("app-visibility", JSONObject().put("background", !AppVisibility.isForeground))
        deliverPendingScans()
        deliverInvite()
        scope.launch {
            val pending = AndroidSessionStore.pendingGuest(activity) ?: return@launch
            val session = runCatching { GuestInviteApi.request(activity, "accept", pending.getString("invite")) }.getOrNull() ?: return@launch
            preferences.edit().putString("provider", "guest").apply()
            emit("auth-success", JSONObject().put("token", session.getString("token")).put("provider", "guest"))
        }
        if (activity.consumeTileConnect()) requestQuickConnect()
        if (activity.consumeOpenUpdates()) emit("open-updates", JSONObject())
        activity.consumeOpenAnnouncement()?.let {
            emit("announcement-open", JSONObject().put("id", it))
        }
        // Limited to one check per hour per bridge instance. The timestamp is set before
        // launching, so repeated pageReady calls do not start duplicate checks.
        if (preferences.getBoolean("notifyUpdate", true) && System.currentTimeMillis() - lastUpdateCheck > 3_600_000) {
            lastUpdateCheck = System.currentTimeMillis()
            scope.launch {
                runCatching { updates.check() }.getOrNull()?.takeIf { it.optBoolean("hasUpdate") }?.let {
                    emit("update-available", it.getJSONObject("releaseInfo"))
                }
            }
        }
        emit("app-resumed", JSONObject())
        emit("vpn-state", VpnStatus.snapshot().put("snapshot", true))
        scope.launch {
            val session = runCatching { AndroidSessionStore.storedSession(activity) }.getOrNull() ?: return@launch
            if (session.optBoolean("hasSession")) emit("auth-success", JSONObject()
                .put("token", session.getString("token"))
                .put("originalToken", session.getString("token"))
                .put("provider", session.getString("provider"))
                .put("restore", true), session.getLong("epoch"))
        }
    }

    fun close() {
        // Set first so callbacks already queued on the UI thread are dropped. A pending permission
        // wait is then resolved as denied before the scope is cancelled.
        closed = true
        permission?.complete(false)
        scope.cancel()
    }
}
