package com.alrivio.vpn

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.net.VpnService
import android.webkit.JavascriptInterface
import android.webkit.WebView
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
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject
import kotlin.text.Regex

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
    private val preferences get() = activity.getSharedPreferences("viht_ui_settings", android.content.Context.MODE_PRIVATE)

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
        scope.launch { handleBridgeRequest(activity, method, arguments, id, epoch) }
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
            val profile = ConnectionProfileParser.parse(link)
            val config = VihtVpnConfig.build(profile, settings)
            check(XrayConfigBuilder.supported(config)) { "Новое ядро поддерживает VLESS, VMess, Trojan и Shadowsocks" }

            val preparation = VpnService.prepare(activity)
            if (preparation != null) {
                val approval = CompletableDeferred<Boolean>()
                permission = approval
                withContext(Dispatchers.Main) { activity.launchVpnPermission(preparation) }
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
            listOf("bypassRussia", "dnsAdblock", "allowLan", "detailedLogs").any {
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
        val connectivity = activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)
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
            runCatching {
                val result = backendRequest("POST", "/auth/$provider/native", headers, request)
                val session = result.getJSONObject("data")
                AndroidSessionStore.rememberBackendSession(
                    activity,
                    session.getString("token"),
                    provider
                )
                completeSignIn(
                    activity,
                    session.getString("token"),
                    session.getString("refreshToken"),
                    provider
                )
            }.onFailure { failure ->
                if (failure is CancellationException) return@onFailure
                // A backend 401 is reported with the cancelled flag set. Other failures report it
                // as false.
                onFailure(failure is BackendException && failure.status == 401)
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
        emit("app-visibility", JSONObject().put("background", !AppVisibility.isForeground()))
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
