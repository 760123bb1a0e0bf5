package com.alrivio.vpn

import android.content.Context
import org.json.JSONObject

/**
 * The stored VPN settings as saved by the web UI, with the app routing mode read from them.
 */
data class RoutingSettings(
    val vpnSettings: JSONObject,
    val mode: RoutingMode,
)

object RoutingSettingsStore {
    fun load(context: Context): RoutingSettings {
        val raw = context.getSharedPreferences("viht_ui_settings", Context.MODE_PRIVATE)
            .getString("vpnSettings", "{}") ?: "{}"
        // Unreadable settings count as none, like a missing preference.
        val settings = runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
        val mode = RoutingMode.entries.firstOrNull { it.name == settings.optString("routingMode") }
            ?: RoutingMode.EXCLUDE_SELECTED_FROM_VPN
        return RoutingSettings(settings, mode)
    }
}
