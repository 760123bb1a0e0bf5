/*
 * Lists networks that have internet capability and are not VPNs, for callers choosing an
 * underlying network, optionally skipping one given network.
 */
package com.alrivio.vpn

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/** Returns non-VPN internet networks, best first: validated, then active, then Wi-Fi. */
object PhysicalNetworks {
    fun ranked(manager: ConnectivityManager, exclude: Network? = null): List<Network> {
        val active = manager.activeNetwork
        return manager.allNetworks.mapNotNull { network ->
            if (network == exclude) return@mapNotNull null
            val capabilities = manager.getNetworkCapabilities(network) ?: return@mapNotNull null
            if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            ) return@mapNotNull null
            // The weights 100, 10 and 1 let each criterion outrank all lower ones combined, so a
            // validated cellular network (100) beats an unvalidated active Wi-Fi network (11); the
            // stable sort keeps allNetworks order among ties.
            network to (
                (if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) 100 else 0) +
                    (if (network == active) 10 else 0) +
                    (if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) 1 else 0)
            )
        }.sortedByDescending { it.second }.map { it.first }
    }
}
