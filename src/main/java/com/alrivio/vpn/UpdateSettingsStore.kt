package com.alrivio.vpn

import android.content.Context

object UpdateSettingsStore {
    // On by default, matching the page's "notifyUpdate" default.
    fun isAutoCheckEnabled(context: Context): Boolean =
        context.getSharedPreferences("viht_update_settings", Context.MODE_PRIVATE)
            .getBoolean("autoCheck", true)

    fun setAutoCheckEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences("viht_update_settings", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("autoCheck", enabled)
            .apply()
    }
}
