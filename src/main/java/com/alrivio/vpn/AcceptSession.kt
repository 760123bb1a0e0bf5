package com.alrivio.vpn

import android.content.Context

import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

suspend fun acceptSession(provider: String, token: String, context: Context, refresh: String): String {
  require(provider == "yandex" || provider == "vk") { "Неподдерживаемый способ входа" }
  // Taken before the network call so a later sign-in or guest login, which bumps the counter, can
  // make this one abandon at the locked check.
  val request = AndroidSessionStore.generation.incrementAndGet()
  // Rejects tokens that are not three dot-separated segments before any request is sent.
  if (token.split('.').size != 3) {
    throw SessionFailure("Не получена сессия владельца. Повторите вход.", true)
  }
  
  val config = AndroidSessionStore.config(context)
  val reply = AndroidSessionStore.authRequest(
    "${config.getString("authUrl")}/user",
    headers = mapOf("apikey" to config.getString("anonKey"), "Authorization" to "Bearer $token")
  )
  // Rejected credentials fail differently from other non-2xx replies.
  if (reply.status == 401 || reply.status == 403) {
    throw SessionFailure("Сессия входа недействительна. Повторите вход.", true)
  }
  if (reply.status !in 200..299) {
    throw SessionFailure("Сервис входа временно недоступен. Повторите попытку.")
  }
  val ownerId = JSONObject(reply.body).getString("id")
  
  AndroidSessionStore.mutex.withLock {
    // A newer login started during the request, so this result is discarded.
    if (request != AndroidSessionStore.generation.get()) throw SessionFailure("Вход отменён", true)
    AndroidSessionStore.write(context, JSONObject()
      .put("accessToken", token)
      .put("refreshToken", refresh)
      .put("ownerId", ownerId)
      .put("provider", provider))
    VihtPreferences.clearAuth(context)
  }
  FirebasePush.sync(context)
  return token
}
