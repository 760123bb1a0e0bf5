package com.alrivio.vpn

import android.app.Activity
import android.content.Context
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * The automation actions carry a random app token handed out by the config activity; the runners
 * accept only input holding that token.
 */
object AutomationPluginSecurity {
    private val trustedHosts = setOf("com.arlosoft.macrodroid", "net.dinglisch.android.taskerm")

    private fun prefs(context: Context) =
        context.getSharedPreferences("viht_automation", Context.MODE_PRIVATE)

    @Synchronized
    fun getOrCreateToken(context: Context): String {
        prefs(context).getString("token", null)?.takeIf(String::isNotEmpty)?.let { return it }
        val bytes = ByteArray(32).also(SecureRandom()::nextBytes)
        val token = bytes.joinToString("") { "%02x".format(it) }
        prefs(context).edit().putString("token", token).commit()
        return token
    }

    /** False when no token was created yet; the comparison takes the same time for any input. */
    fun isValid(context: Context, input: AutomationTokenInput): Boolean {
        val stored = prefs(context).getString("token", null)?.takeIf(String::isNotEmpty) ?: return false
        return MessageDigest.isEqual(stored.toByteArray(), input.token.toByteArray())
    }

    fun isTrustedConfigCaller(activity: Activity): Boolean =
        activity.callingPackage in trustedHosts
}
