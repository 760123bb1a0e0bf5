/*
 * Maps an HTTP status and body to a guest access state, or to an empty string for anything
 * unrecognised. For 2xx replies, the profile value is used, else the top-level one, and must be
 * active or disabled. For 401, 403 and 410, the state must match error_code as guest_<state>.
 */
package com.alrivio.vpn

import org.json.JSONObject

object GuestSessionPolicy {
    fun state(status: Int, body: String): String {
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return ""
        if (status in 200..299) {
            val value = json.optJSONObject("profile")?.optString("guest_access_state")?.takeIf { it.isNotEmpty() }
                ?: json.optString("guest_access_state")
            return value.takeIf { it in setOf("active", "disabled") }.orEmpty()
        }
        if (status !in setOf(401, 403, 410)) return ""
        val value = json.optString("guest_access_state")
        return value.takeIf {
            it in setOf("disabled", "removed", "mismatch") && json.optString("error_code") == "guest_$it"
        }.orEmpty()
    }
}
