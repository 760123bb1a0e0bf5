package com.alrivio.vpn

import android.content.Context
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

// Saves or clears the pending browser login in one critical section; when
// clearing, the result of the preferences commit is returned.
internal suspend fun saveBrowserPending(value: JSONObject?, context: Context): Boolean = AndroidSessionStore.mutex.withLock {
    // Clearing removes the key from "viht_secure_owner" directly. commit is synchronous and
    // reports success.
    if (value == null) context.getSharedPreferences("viht_secure_owner", Context.MODE_PRIVATE)
        .edit().remove("browser_pending").commit()
    else {
        AndroidSessionStore.write(context, value, "browser_pending")
        // write gives no result, so a save always reports true.
        true
    }
}
