/*
 * Keeps chosen apps out of the VPN tunnel while the builder is being set up, with the list built
 * from saved UI settings and PaymentNetworkPolicy.
 */
package com.alrivio.vpn

import android.content.Context
import android.content.pm.PackageManager
import android.net.VpnService

import org.json.JSONObject

object AppRoutingConfigurator {
    // Excludes the direct-connection apps from the VPN tunnel.
    fun apply(context: Context, builder: VpnService.Builder, routing: RoutingSettings) {
        // A missing settings entry falls back to an empty JSON object.
        val vpnSettings = context.getSharedPreferences("viht_ui_settings", Context.MODE_PRIVATE)
            .getString("vpnSettings", "{}") ?: "{}"
        // Converting to a set removes duplicates, so each package is disallowed only once.
        val directPackages = (PaymentNetworkPolicy.directPackages(context.packageName, JSONObject(vpnSettings)) + "ru.oneme.app").toSet()
        for (pkg in directPackages) {
            // Packages not installed on this device are skipped, and the rest are still excluded.
            try {
                builder.addDisallowedApplication(pkg)
            } catch (_: PackageManager.NameNotFoundException) {
            }
        }
    }
}
