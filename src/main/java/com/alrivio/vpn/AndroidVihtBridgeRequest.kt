/*
 * Routes named bridge calls from a UI layer to Android-side handlers and sends each result back
 * under the caller's id. handleRequest wraps dispatchRequest: the method name picks a branch, the
 * arguments arrive as JSON array text, and each branch either returns a value or throws. Thrown
 * exceptions become error responses, while a cancellation is answered only if the bridge is not
 * yet closed. Branches that touch the UI or system services switch to the main dispatcher, the
 * connection check switches to IO, and the request epoch is passed on only to payment handling.
 */
package com.alrivio.vpn

import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import android.util.Base64

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.util.concurrent.CancellationException

import kotlin.text.Regex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Each request gets one response for its id, with one exception: a cancellation that arrives after
 * the bridge is closed is dropped.
 */
internal suspend fun AndroidVihtBridge.handleRequest(arguments: String, method: String, requestEpoch: Long, id: String) {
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
private suspend fun AndroidVihtBridge.dispatchRequest(arguments: String, method: String, requestEpoch: Long): Any {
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
        "vpnHaptic" -> { withContext(Dispatchers.Main) { vibrateHaptic(activity) }; return ok() }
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
                val response = ok()
                response.put("token", AndroidSessionStore.getToken(activity, options.optString("rejectedToken")))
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
                    timeoutMs = 60000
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
            return withContext(Dispatchers.Main) { addQuickTile(activity) }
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
            withContext(Dispatchers.Main) { startNativeYandexAuth(activity) }
            return ok().put("available", true)
        }
        "startNativeVk" -> {
            AndroidBrowserAuth.cancel(activity)
            withContext(Dispatchers.Main) { startNativeVkAuth(activity) }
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
        "copyText" -> {
            withContext(Dispatchers.Main) {
                val text = arr.optString(0)
                // A blank label is replaced by a default label before the text goes to the
                // clipboard.
                val label = arr.optString(1).ifBlank { "Viht" }
                activity.getSystemService(ClipboardManager::class.java)
                    .setPrimaryClip(ClipData.newPlainText(label, text))
            }
            return ok()
        }
        "exportDebugLog" -> return VpnPerformanceSnapshot.capture(activity) + "\n" +
            DiagnosticLogStore.entries(activity).joinToString("\n").takeLast(350_000)
        "checkVpnConnection" -> return withContext(Dispatchers.IO) { checkVpnConnection(activity, arr) }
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
