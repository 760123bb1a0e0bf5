/*
 * Keeps a VPN run's wanted state, its connection id and a verified flag in private preferences.
 * start records all three and stop clears only the wanted flag. restore rebuilds a config only
 * while a run is wanted.
 */
package com.alrivio.vpn

import android.content.Context

import org.json.JSONObject

internal object VpnRunStore {
    private fun prefs(context: Context) =
        context.getSharedPreferences("viht_vpn_run", Context.MODE_PRIVATE)

    fun desired(context: Context): Boolean =
        prefs(context).getBoolean("desired", false)

    fun start(context: Context, id: String) {
        val saved = prefs(context).edit()
            .putBoolean("desired", true)
            .putBoolean("verified", false)
            .putString("connection", id)
            .commit()
        // commit writes synchronously, so check throws if the run was not saved.
        check(saved)
    }

    fun verified(context: Context): Boolean =
        prefs(context).getBoolean("verified", false)

    fun markVerified(context: Context) {
        prefs(context).edit().putBoolean("verified", true).apply()
    }

    fun stop(context: Context) {
        // The saved id and verified flag stay as they are.
        prefs(context).edit()
            .putBoolean("desired", false)
            .commit()
    }

    /**
     * Returns null unless the run is wanted, its connection still exists and a session is present.
     */
    fun restore(context: Context): Pair<String, String>? {
        if (!desired(context)) return null
        val id = prefs(context).getString("connection", null) ?: return null
        val selected = ConnectionStore.findById(context, id) ?: return null
        if (!AndroidSessionStore.hasSession(context)) return null
        // Missing VPN settings fall back to an empty JSON object.
        val vpnJson = JSONObject(
            context
                .getSharedPreferences("viht_ui_settings", Context.MODE_PRIVATE)
                .getString("vpnSettings", "{}") ?: "{}"
        )
        return VihtVpnConfig.build(
            ConnectionProfileParser.parse(selected.link),
            vpnJson
        ) to id
    }
}
