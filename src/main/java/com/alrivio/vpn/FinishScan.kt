package com.alrivio.vpn

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal suspend fun finishScan(context: Context, content: String?): Unit = AndroidSessionStore.mutex.withLock {
    val pending = AndroidSessionStore.read(context, "scan_context")
    context.getSharedPreferences("viht_secure_owner", Context.MODE_PRIVATE)
        .edit().remove("scan_context").commit()
    // The pending context is already consumed, so a null or oversized scan leaves nothing behind.
    if (content == null || content.length > 4096) return@withLock
    // Without a pending context, only a pairing link counts as owner-pair.
    val purpose = pending?.optString("purpose") ?: if (content.startsWith("https://pairing.example/pair#")) "owner-pair" else "guest"
    AndroidSessionStore.write(context, JSONObject()
        .put("id", UUID.randomUUID().toString())
        .put("purpose", purpose).put("content", content).put("expires", System.currentTimeMillis() + 5 * 60_000),
        "scan_result")
}
