/*
 * Decides from a JSON server reply whether this device is refused access.
 */
package com.alrivio.vpn

import org.json.JSONObject

object DeviceAccessPolicy {
    fun denied(reply: JSONObject): Boolean {
        val denied = setOf("disabled", "removed", "mismatch")
        val nested =
            reply.optJSONObject("data")
                ?: reply
        // Guest-access state is checked before ok, so disabled, removed or mismatch at the top
        // level, under data or under data.profile denies even a failed reply.
        if (
            reply.optString("guestAccessState") in denied ||
            nested.optString("guest_access_state") in denied ||
            nested.optJSONObject("profile")?.optString("guest_access_state") in denied
        ) return true
        if (!reply.optBoolean("ok")) return false
        val data =
            reply.optJSONObject("data")
                ?: reply
        // Denies only when device_allowed is present and false; a missing key counts as allowed.
        return data.has("device_allowed") &&
            !data.optBoolean("device_allowed", true)
    }
}
