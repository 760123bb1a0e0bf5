package com.alrivio.vpn

import android.content.Context
import android.os.Build
import java.security.SecureRandom

object VihtPreferences {
    val deviceModel: String = "${Build.MANUFACTURER} ${Build.MODEL}"

    /**
     * A random id made once and kept for the install: 16 random bytes as 32 lowercase hex characters.
     */
    @Synchronized
    fun getHwid(context: Context): String {
        val preferences = context.getSharedPreferences("viht_device", Context.MODE_PRIVATE)
        preferences.getString("hwid", null)?.let { return it }
        val hwid = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        preferences.edit().putString("hwid", hwid).commit()
        return hwid
    }

    // Drops the sign-in state the UI keeps; the bridge writes the provider again after a sign-in.
    fun clearAuth(context: Context) {
        context.getSharedPreferences("viht_ui_settings", Context.MODE_PRIVATE).edit().remove("provider").commit()
    }
}
