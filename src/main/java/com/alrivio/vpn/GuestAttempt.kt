package com.alrivio.vpn

import android.content.Context
import java.security.SecureRandom
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

// Reuses the pending guest vg_ token for the same invite; otherwise mints a new
// token and persists it (guest_pending) under the store mutex before returning it.
// A pending attempt for another invite is refused.
internal suspend fun guestAttempt(context: Context, invite: String): String =
    AndroidSessionStore.mutex.withLock {
        // Any stored session blocks guest sign-in, even when a matching pending attempt exists.
        if (AndroidSessionStore.read(context) != null)
            throw SessionFailure("Сначала выйдите из текущего аккаунта")
        AndroidSessionStore.read(context, "guest_pending")?.let {
            // A retry with the same invite gets the same token back. For a different invite, let
            // yields Unit, so run is skipped.
            if (it.optString("invite") == invite) return@withLock it.getString("token")
        } ?: run {
            val bytes = ByteArray(32)
            SecureRandom().nextBytes(bytes)
            // 32 random bytes become "vg_" plus 64 lowercase hex characters.
            val token = "vg_" + bytes.joinToString(separator = "") { "%02x".format(it) }
            AndroidSessionStore.write(context, JSONObject().put("invite", invite).put("token", token), "guest_pending")
            return@withLock token
        }
        // Reached only when the pending attempt belongs to a different invite.
        throw SessionFailure("Завершите предыдущее подключение или перезапустите приложение для восстановления")
    }
