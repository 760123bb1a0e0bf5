package com.alrivio.vpn

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun uiSnapshot(context: Context): JSONObject? = withContext(Dispatchers.IO) {
    // Taken before any read, so a session change during the reads fails the later generation
    // check.
    val generation = AndroidSessionStore.generation.get()
    val session = AndroidSessionStore.read(context) ?: return@withContext null
    val owner = session.optString("ownerId") ?: return@withContext null
    val stored = AndroidSessionStore.read(context, "ui_snapshot") ?: return@withContext null
    if (stored.optString("owner") != owner) return@withContext null
    // Snapshots older than a week are discarded
    if (System.currentTimeMillis() - stored.optLong("savedAt") > 604_800_000L) return@withContext null
    // The session must not have changed while the snapshot was being read
    if (AndroidSessionStore.generation.get() != generation) return@withContext null
    // The live session must still have the snapshot's owner.
    if (AndroidSessionStore.read(context)?.optString("ownerId") != owner) return@withContext null
    // Null when no data object is stored.
    stored.optJSONObject("data")?.put("_owner", owner)
}
