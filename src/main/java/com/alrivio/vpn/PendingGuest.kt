package com.alrivio.vpn

import android.content.Context
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

// Read-only access to the pending guest attempt (no token minting); nothing is
// returned while a session is stored.
internal suspend fun pendingGuest(context: Context): JSONObject? = AndroidSessionStore.mutex.withLock {
    // A stored session hides any leftover guest attempt, matching guestAttempt's refusal while
    // signed in.
    if (AndroidSessionStore.read(context) != null) null
    else AndroidSessionStore.read(context, "guest_pending")
}
