package com.alrivio.vpn

import android.content.Context

import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

suspend fun cacheUi(context: Context, value: JSONObject) {
  AndroidSessionStore.mutex.withLock {
    val session = AndroidSessionStore.read(context)
    // Data is cached only for the signed-in owner; with no session or a different _owner it is
    // dropped.
    if (session != null && value.optString("_owner") == session.getString("ownerId")) {
      AndroidSessionStore.write(context, JSONObject()
        .put("owner", session.getString("ownerId"))
        .put("savedAt", System.currentTimeMillis())
        .put("data", value), "ui_snapshot")
    }
  }
}
