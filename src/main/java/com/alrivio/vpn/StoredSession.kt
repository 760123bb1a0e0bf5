package com.alrivio.vpn

import android.content.Context
import org.json.JSONObject

/**
 * No mutex is held here. The generation check alone detects a concurrent replacement.
 */
internal suspend fun storedSession(context: Context): JSONObject {
    // Capture the generation, read, then recheck: if it changed in between, the
    // read may belong to a replaced session, so fail instead of returning it.
    val before = AndroidSessionStore.generation.get()
    val session = AndroidSessionStore.read(context)
    if (before != AndroidSessionStore.generation.get()) {
        throw SessionFailure("Состояние входа изменилось. Повторите запрос.")
    }
    val result = JSONObject()
        .put("ok", true)
        .put("hasSession", session != null)
        .put("epoch", before)
    if (session != null) {
        // getString throws if a stored session lacks accessToken.
        result.put("token", session.getString("accessToken"))
        // A session without a provider is reported as "yandex".
        result.put("provider", session.optString("provider", "yandex"))
        result.put("guestAccessState", session.optString("guestAccessState"))
    }
    return result
}
