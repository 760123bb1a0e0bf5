package com.alrivio.vpn

import android.content.Context

import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

suspend fun acceptGuest(context: Context, token: String) {
  AndroidSessionStore.mutex.withLock {
    // Accepts only "vg_" plus 64 lowercase hex digits; substring(3, 19) below takes the first 16
    // of them.
    require(Regex("vg_[a-f0-9]{64}").matches(token))
    val current = AndroidSessionStore.read(context)
    if (current != null) {
      throw SessionFailure("Сначала выйдите из текущего аккаунта")
    }
    // Invalidates any acceptSession still waiting on its network reply.
    AndroidSessionStore.generation.incrementAndGet()
    AndroidSessionStore.write(context, JSONObject()
      .put("accessToken", token)
      .put("ownerId", "guest:${token.substring(3, 19)}")
      .put("provider", "guest"))
    context.getSharedPreferences("viht_secure_owner", Context.MODE_PRIVATE)
      .edit().remove("guest_pending").commit()
    VihtPreferences.clearAuth(context)
    ConnectionStore.saveAll(context, emptyList())
  }
  FirebasePush.sync(context)
}
