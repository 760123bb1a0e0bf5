package com.alrivio.vpn

import android.content.Context
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

// Read-only access to the stored scan result while it has not expired (no mint, no clear).
internal suspend fun pendingScan(context: Context): JSONObject? = AndroidSessionStore.mutex.withLock {
    val value = AndroidSessionStore.read(context, "scan_result")
    // A missing "expires" reads as 0, so an entry without one counts as expired.
    if (value != null && value.optLong("expires") > System.currentTimeMillis()) value else null
}
