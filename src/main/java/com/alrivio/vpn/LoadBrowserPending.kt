package com.alrivio.vpn

import android.content.Context
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

// Reads the pending browser login under the store mutex.
internal suspend fun loadBrowserPending(context: Context): JSONObject? = AndroidSessionStore.mutex.withLock {
    // Holding the mutex orders this read after any save or clear already in progress.
    AndroidSessionStore.read(context, "browser_pending")
}
