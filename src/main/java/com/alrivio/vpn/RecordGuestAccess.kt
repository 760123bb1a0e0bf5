package com.alrivio.vpn

import android.content.Context
import kotlinx.coroutines.sync.withLock

// Caches a known guest access state on the stored session when its access token
// is the given guest token. Only an actually changed state hits storage.
internal suspend fun recordGuestAccess(state: String, context: Context, token: String) {
    // Unknown states are dropped before the mutex is taken.
    if (state !in setOf("active", "disabled", "removed", "mismatch")) return
    AndroidSessionStore.mutex.withLock {
        val session = AndroidSessionStore.read(context) ?: return
        // Only a vg_ token matching the current session is recorded, so a late result for a
        // replaced session is ignored.
        if (token.startsWith("vg_") && session.optString("accessToken") == token &&
            session.optString("guestAccessState") != state
        ) {
            AndroidSessionStore.write(context, session.put("guestAccessState", state))
        }
    }
}
