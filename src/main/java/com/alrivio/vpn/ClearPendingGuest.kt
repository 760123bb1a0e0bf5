package com.alrivio.vpn

import android.content.Context
import kotlinx.coroutines.sync.withLock

/**
 * Holds the session mutex so this removal never interleaves with store writes.
 */
internal suspend fun clearPendingGuest(context: Context) = AndroidSessionStore.mutex.withLock {
    context.getSharedPreferences("viht_secure_owner", Context.MODE_PRIVATE)
        .edit().remove("guest_pending").commit()
}
