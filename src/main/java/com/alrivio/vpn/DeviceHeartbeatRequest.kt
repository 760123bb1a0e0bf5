package com.alrivio.vpn

import org.json.JSONObject

/**
 * Sets the method to POST explicitly; the profile request sends no method field.
 */
internal suspend fun deviceHeartbeatRequest(service: AutoVlessVpnService): JSONObject {
    return AndroidCabinetApi.request(service, JSONObject().put("action", "device-heartbeat").put("method", "POST"))
}
