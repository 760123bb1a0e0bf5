/*
 * Sends one request to the cabinet API and always hands back a JSON envelope with an "ok" flag
 * plus "data" or "error" instead of raw HTTP. request checks that the action fits the method,
 * builds the URL, and sends through requestSend, which adds the headers and retries a GET once on
 * a network error. It then retries gateway errors and 401s, records guest access state, repairs an
 * unlinked profile, and wraps the reply. Guest sessions are recognised by the "vg_" token prefix.
 */
package com.alrivio.vpn

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import java.io.IOException
import kotlinx.coroutines.delay
import org.json.JSONObject

object AndroidCabinetApi {
    /**
     * An action is accepted only with GET if listed here, or with POST if listed in writeActions.
     */
    private val readActions = setOf("profile", "profile-summary", "active-devices", "payments", "app-tariffs", "app-announcements", "ios-requests")
    private val writeActions = setOf("device-action", "reset-keys", "device-heartbeat", "app-checkout", "app-payment-status", "create-invite", "guest-leave", "pair-preview", "pair-approve", "ios-create", "ios-approve", "ios-reject", "ios-cancel", "push-register", "push-unregister")

    suspend fun request(context: Context, options: JSONObject): JSONObject { return try {
        val action = options.getString("action")
        val method = options.optString("method", "GET")
        // A failed check throws IllegalArgumentException, which neither catch below handles, so it
        // leaves request.
        require((method == "GET" && action in readActions) || (method == "POST" && action in writeActions)) { "Недопустимое действие кабинета" }
        val url = Uri.parse("https://cabinet-service.example/api/cabinet-api").buildUpon()
            .appendQueryParameter("action", action)
            .appendQueryParameter("hwid", VihtPreferences.getHwid(context))
            .appendQueryParameter("app_version", "2.0.1.29")
            .appendQueryParameter("ts", System.currentTimeMillis().toString())
            .build().toString()
        // This token is reused for every resend below unless the non-guest 401 branch replaces it.
        var requestToken = AndroidSessionStore.getToken(context)
        // POST sends the options' "body" object, or "{}" if it is missing; GET sends no body.
        val body = if (method == "POST") options.optJSONObject("body")?.toString() ?: "{}" else null
        val started = SystemClock.elapsedRealtime()
        var response = requestSend(requestToken, context, url, method, body)
        DiagnosticLogStore.appendDetailed(context, "API action=$action method=$method status=${response.status} elapsed=${SystemClock.elapsedRealtime()-started}ms")
        // Transient gateway errors are retried only for GET requests, with a growing pause.
        repeat(2) { index ->
            if (method == "GET" && response.status in setOf(502, 503, 504)) {
                // The pauses are 350 ms and then 700 ms, and each applies only while the status is
                // still 502, 503 or 504, so a GET is sent at most three times here.
                delay(350L * (index + 1))
                response = requestSend(requestToken, context, url, method, body)
            }
        }
        if (response.status == 401) {
            // For a non-guest token, the rejected token is passed back to the session store and
            // the request is resent once with whatever token it returns.
            if (!requestToken.startsWith("vg_")) {
                requestToken = AndroidSessionStore.getToken(context, requestToken)
                response = requestSend(requestToken, context, url, method, body)
            } else if (GuestSessionPolicy.state(response.status, response.body).isBlank() && method == "GET") {
                delay(400)
                response = requestSend(requestToken, context, url, method, body)
            }
        }
        val guestAccessState = if (requestToken.startsWith("vg_")) GuestSessionPolicy.state(response.status, response.body) else ""
        if (guestAccessState.isNotBlank()) AndroidSessionStore.recordGuestAccess(context, requestToken, guestAccessState)
        // A failed guest request returns here with "unauthorized" false, so a guest 401 never
        // reaches the SessionFailure below.
        if (requestToken.startsWith("vg_") && response.status !in 200..299) {
            val payload = runCatching { JSONObject(response.body) }.getOrNull()
            return JSONObject()
                .put("ok", false)
                .put("unauthorized", false)
                .put("guestAccessState", guestAccessState)
                .put("error", payload?.optString("error").orEmpty().ifBlank {
                    "Не удалось подтвердить гостевой доступ. Данные входа сохранены; повторите попытку."
                })
        }
        // The catch turns this into an envelope whose "unauthorized" value comes from the
        // exception.
        if (response.status == 401) throw SessionFailure("Кабинет временно не подтвердил доступ. Данные входа сохранены; повторите попытку.")
        val payload = runCatching { JSONObject(response.body) }.getOrNull()
        // A missing "linked" field counts as linked. Only an explicit false triggers a "skip-link"
        // POST, sent without the hwid, version and time parameters, followed by a second profile
        // fetch.
        if (action == "profile" && response.status in 200..299 && payload?.optBoolean("linked", true) == false) {
            val relinkUrl = Uri.parse(url).buildUpon().clearQuery().appendQueryParameter("action", "skip-link").build().toString()
            val link = VihtHttp.request(relinkUrl, "POST", mapOf("Authorization" to "Bearer $requestToken"), "{}")
            if (link.status !in 200..299) return JSONObject().put("ok", false).put("error", "Не удалось создать профиль. Повторите вход.")
            response = requestSend(requestToken, context, url, method, body)
        }
        val data = runCatching { JSONObject(response.body) }.getOrNull()
        // On a 2xx JSON reply, "ok" mirrors the server's own flag and defaults to true. Otherwise
        // the error falls back to the status, for example "HTTP 500".
        if (response.status in 200..299 && data != null) JSONObject().put("ok", data.optBoolean("ok", true)).put("data", data).put("error", data.opt("error") ?: JSONObject.NULL)
        else JSONObject().put("ok", false).put("error", data?.optString("error")?.takeIf { it.isNotBlank() } ?: "Ошибка сервиса: HTTP ${response.status}")
    } catch (failure: SessionFailure) {
        JSONObject().put("ok", false).put("unauthorized", failure.unauthorized).put("error", failure.message)
    } catch (e: IOException) {
        JSONObject().put("ok", false).put("error", "Не удалось связаться с сервисом. Проверьте интернет и нажмите «Повторить».")
    }
    }

    /**
     * The headers are rebuilt on every send, so the VPN state header reflects the moment of each
     * attempt.
     */
    private suspend fun requestSend(token: String, context: Context, url: String, method: String, body: String?): HttpReply {
        val baseHeaders = mapOf(
            "Authorization" to "Bearer $token",
            "Accept" to "application/json",
            "User-Agent" to "VihtVPN-Android/2.0.1.29",
            "x-hwid" to VihtPreferences.getHwid(context),
            "x-app-name" to "Viht Android",
            "x-app-version" to "2.0.1.29",
            "x-device-os" to "Android",
            "x-device-model" to VihtPreferences.deviceModel,
            "x-client-vpn-state" to if (VpnStatus.state.value == VpnConnectionState.CONNECTED) "connected" else "disconnected"
        )
        return try {
            VihtHttp.request(url, method, baseHeaders, body)
        } catch (e: IOException) {
            // Every method waits 400 ms after a network error, but only GET is sent again. Other
            // methods rethrow, and request turns the error into its network message.
            delay(400)
            if (method != "GET") throw e
            VihtHttp.request(url, method, baseHeaders, body)
        }
    }
}
