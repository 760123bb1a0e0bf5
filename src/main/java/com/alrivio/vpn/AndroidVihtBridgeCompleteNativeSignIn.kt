package com.alrivio.vpn

import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun AndroidVihtBridge.completeNativeSignIn(
    provider: String,
    headers: Map<String, String>,
    body: JSONObject,
    onFailure: (Boolean) -> Unit,
) {
    try {
        val response = VihtHttp.request(
            "https://auth.example/api/$provider-android-session",
            "POST",
            headers,
            body.toString(),
            if (provider == "vk") 40_000 else 15_000,
        )
        if (response.status !in 200..299) {
            onFailure(false)
            return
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
