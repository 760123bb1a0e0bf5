package com.alrivio.vpn

import android.content.Context

import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

suspend fun beginScan(purpose: String, context: Context) {
  AndroidSessionStore.mutex.withLock {
    require(purpose in setOf("guest", "owner-pair"))
    // Expires 10 minutes later: 10 * 60_000 = 600,000 ms past now.
    AndroidSessionStore.write(context, JSONObject()
      .put("purpose", purpose)
      .put("expires", System.currentTimeMillis() + 10 * 60_000L), "scan_context")
  }
}
