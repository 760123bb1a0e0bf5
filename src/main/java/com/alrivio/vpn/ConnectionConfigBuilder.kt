package com.alrivio.vpn

import org.json.JSONObject

/**
 * The automation runners' name for VihtVpnConfig.build: detailed turns on debug logging.
 */
object ConnectionConfigBuilder {
    fun build(profile: ConnectionProfile, settings: RoutingSettings, detailed: Boolean): String =
        VihtVpnConfig.build(profile, JSONObject(settings.vpnSettings.toString()).put("detailedLogs", detailed))
}
