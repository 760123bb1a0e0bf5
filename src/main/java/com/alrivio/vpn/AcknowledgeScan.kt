package com.alrivio.vpn

import android.content.Context

import kotlinx.coroutines.sync.withLock

suspend fun acknowledgeScan(context: Context, id: String) {
  AndroidSessionStore.mutex.withLock {
    // Clears only the matching result, so a stale id leaves a newer one intact.
    if (AndroidSessionStore.read(context, "scan_result")?.optString("id") == id) {
      context.getSharedPreferences("viht_secure_owner", Context.MODE_PRIVATE)
        .edit().remove("scan_result").commit()
    }
  }
}
