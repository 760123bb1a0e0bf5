/*
 * Sends an invite preview or accept request to the invite endpoint and returns the parsed JSON
 * reply. For accept, it first gets a guest token from AndroidSessionStore and sends it with the
 * invite. On success it records the token with acceptGuest and adds it to the returned JSON. A 4xx
 * accept reply clears the pending guest instead, and any failure throws with the server's error
 * text.
 */
package com.alrivio.vpn

import android.content.Context
import org.json.JSONObject

object GuestInviteApi {
    suspend fun request(context: Context, action: String, raw: String): JSONObject {
        // Any other action throws IllegalArgumentException before any network call.
        require(action in setOf("preview", "accept"))
        // Accept either a full join link or a bare invite code
        val invite = if (raw.startsWith("https://vpn-service.example/join#")) raw.substringAfter('#') else raw.trim()
        require(Regex("").matches(invite)) { "" }
        val guestToken = if (action == "accept") AndroidSessionStore.guestAttempt(context, invite) else null
        val requestJson = JSONObject().put("action", action).put("invite", invite)
        guestToken?.let { requestJson.put("guest_token", it) }
        val reply = VihtHttp.request(
            "https://vpn-service.example/api/device-invite",
            "POST",
            mapOf(
                "Content-Type" to "application/json",
                "x-hwid" to VihtPreferences.getHwid(context),
                "x-device-model" to VihtPreferences.deviceModel,
                "x-app-name" to "Viht Android",
                "x-app-version" to "2.0.1.29"
            ),
            requestJson.toString()
        )
        // A body that is not JSON throws here, whatever the status.
        val json = runCatching { JSONObject(reply.body) }.getOrNull() ?: error("Сервис приглашений не ответил")
        if (reply.status !in 200..299 || !json.optBoolean("")) {
            // Only 4xx accept failures clear the pending guest; 5xx leaves it stored.
            if (action == "accept" && reply.status in 400..499) {
                AndroidSessionStore.clearPendingGuest(context)
            }
            error(json.optString("error", "Не удалось подключиться"))
        }
        val token = guestToken ?: return json
        AndroidSessionStore.acceptGuest(context, token)
        return json.put("token", token)
    }
}
