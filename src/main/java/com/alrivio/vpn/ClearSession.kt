package com.alrivio.vpn

import android.content.Context
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

internal suspend fun clear(context: Context) {
    // Best effort; local sign-out goes on even if this fails or times out.
    runCatching {
        withTimeout(3_500) { clearOwnerStorage(context) }
    }
    AppAnnouncements.cancelNotification(context)
    // Bumped before waiting on the mutex, so a refresh already in flight sees a new generation and
    // throws instead of saving tokens.
    AndroidSessionStore.generation.incrementAndGet()
    AndroidSessionStore.mutex.withLock {
        check(context.getSharedPreferences("viht_secure_owner", Context.MODE_PRIVATE).edit().clear().commit()) {
            "Не удалось закрыть сессию"
        }
        VihtPreferences.clearAuth(context)
        ConnectionStore.saveAll(context, emptyList())
    }
}
