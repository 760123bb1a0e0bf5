package com.alrivio.vpn

import java.time.Instant
import org.json.JSONObject

/**
 * Decides whether a profile has an active subscription. A parseable expiry
 * timestamp takes precedence; otherwise the active flag and remaining days are used.
 */
object SubscriptionPolicy {
    fun active(profile: JSONObject, now: Long = System.currentTimeMillis()): Boolean {
        if (profile.optString("status") == "disabled") return false
        if (profile.optString("display_status") == "disabled") return false

        // Only the first non-blank, non-"null" value is parsed; if it cannot be parsed, later keys
        // are not tried and the active flag decides.
        val expiry = listOf("expires_at", "subscription_expires_at", "trial_ends_at")
            .map(profile::optString)
            .firstOrNull { it.isNotBlank() && it != "null" }

        val expiresAt = expiry?.let { raw ->
            runCatching { Instant.parse(raw).toEpochMilli() }.getOrNull()
        }
        return when {
            // An expiry exactly equal to now counts as inactive.
            expiresAt != null -> expiresAt > now
            profile.optBoolean("subscription_active") ->
                profile.optDouble("subscription_days_left", 0.0) > 0.0
            else -> false
        }
    }
}
