package com.alrivio.vpn

import android.content.Context
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal suspend fun getToken(context: Context, rejectedToken: String): String = AndroidSessionStore.mutex.withLock {
    val session = AndroidSessionStore.read(context) ?: throw SessionFailure("Войдите в аккаунт", true)
    var token = session.getString("accessToken")
    // Guest tokens are never refreshed.
    if (token.startsWith("vg_")) {
        if (rejectedToken.isBlank()) return token
        throw SessionFailure("Гостевой доступ временно не подтверждён. Данные входа сохранены; повторите проверку.")
    }
    // Refreshes when the server rejected this exact token or it expires within the next 60
    // seconds.
    if (rejectedToken.isNotBlank() && rejectedToken == token || AndroidSessionStore.expiry(token) <= System.currentTimeMillis() + 60_000) {
        // optString yields the text "null" for a JSON null, so that text counts as missing.
        val refresh = session.optString("refreshToken").takeIf { it.isNotBlank() && it != "null" }
            ?: run {
                // Without a refresh token, a token that is not yet expired and was not rejected is
                // still returned.
                if (rejectedToken.isNotBlank() || AndroidSessionStore.expiry(token) <= System.currentTimeMillis()) {
                    throw SessionFailure("Сессия истекла. Войдите заново.", true)
                }
                return token
            }
        val tokenGeneration = AndroidSessionStore.generation.get()
        val hosted = AndroidSessionStore.config(context)
        val response = AndroidSessionStore.authRequest(
            "${hosted.getString("authUrl")}/token?grant_type=refresh_token", "POST",
            mapOf("apikey" to hosted.getString("anonKey")),
            JSONObject().put("refresh_token", refresh).toString(),
        )
        // A sign-out during the request makes its result stale.
        if (tokenGeneration != AndroidSessionStore.generation.get()) {
            throw SessionFailure("Состояние входа изменилось. Повторите запрос.")
        }
        if (response.status == 400 || response.status == 401) {
            if (SessionRefreshPolicy.revoked(response.status, response.body)) {
                // Only a revocation wipes stored credentials; other 400 or 401 replies keep them
                // for a retry.
                context.getSharedPreferences("viht_secure_owner", Context.MODE_PRIVATE)
                    .edit().clear().commit()
                throw SessionFailure("Сессия истекла. Войдите заново.", true)
            }
            throw SessionFailure("Сервис входа временно не подтвердил сессию. Данные входа сохранены; повторите попытку.")
        }
        if (response.status !in 200..299) {
            throw SessionFailure("Сервис входа временно недоступен")
        }
        val body = JSONObject(response.body)
        token = body.getString("access_token")
        val nextRefresh = body.getString("refresh_token")
        // An already-expired new token is refused before anything is saved.
        if (AndroidSessionStore.expiry(token) <= System.currentTimeMillis()) throw SessionFailure("Не удалось обновить сессию")
        // A refreshed session that belongs to a user other than ownerId is rejected.
        body.optJSONObject("user")?.optString("id")?.let { if (it != session.getString("ownerId")) throw SessionFailure("Не удалось обновить сессию") }
        val nextSession = session.put("accessToken", token).put("refreshToken", nextRefresh)
        AndroidSessionStore.write(context, nextSession)
    }
    token
}
