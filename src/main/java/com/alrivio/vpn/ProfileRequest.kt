package com.alrivio.vpn

import org.json.JSONObject

/**
 * No method field is sent here, unlike the heartbeat's explicit POST.
 */
internal suspend fun profileRequest(service: AutoVlessVpnService): JSONObject {
    return AndroidCabinetApi.request(service, JSONObject().put("action", "profile"))
}
