/*
 * Adds displaySpeedDown, displaySpeedUp and networkMeasured to a copy of a traffic snapshot. The
 * speeds default to the incoming speedDown and speedUp values and are replaced by rates measured
 * from the physical interfaces' byte counters when a usable previous sample exists. Between calls
 * the object keeps the last interface set, byte totals and time. enrich is synchronized so these
 * fields change together.
 */
package com.alrivio.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.os.Build
import android.os.SystemClock
import org.json.JSONObject

object NetworkTrafficSampler {
    /**
     * An empty signature or a zero lastAt means there is no baseline to measure against.
     */
    private var signature = ""
    private var lastRx = 0L
    private var lastTx = 0L
    private var lastAt = 0L

    @Synchronized
    fun enrich(context: Context, traffic: JSONObject): JSONObject {
        // The input is copied through toString, so the caller's object is never modified.
        val result = JSONObject(traffic.toString())
            .put("displaySpeedDown", traffic.optDouble("speedDown", 0.0))
            .put("displaySpeedUp", traffic.optDouble("speedUp", 0.0))
            .put("networkMeasured", false)
        // Before Android 12 the pass-through values are returned unmeasured.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return result
        return try {
            val connectivity = context.getSystemService(ConnectivityManager::class.java)
            val networks = connectivity.allNetworks.mapNotNull { network ->
                val capabilities = connectivity.getNetworkCapabilities(network)
                if (capabilities == null ||
                    !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                ) return@mapNotNull null
                connectivity.getLinkProperties(network)?.interfaceName
            }.filterNot { it.startsWith("tun") || it == "lo" }.distinct().sorted()
            if (networks.isEmpty()) {
                // Clearing lastAt keeps a later sample from computing a rate against a stale
                // baseline.
                lastAt = 0L
                return result
            }
            val rx = networks.map(TrafficStats::getRxBytes)
            val tx = networks.map(TrafficStats::getTxBytes)
            // TrafficStats reports unavailable counters as a negative value, and such a sample
            // leaves the stored baseline untouched.
            if (rx.any { it < 0L } || tx.any { it < 0L }) return result
            val now = SystemClock.elapsedRealtime()
            val nextSignature = networks.joinToString()
            val totalRx = rx.sum()
            val totalTx = tx.sum()
            // A rate needs the same interfaces and a gap of at most 5000 ms. For example, samples
            // 1500 ms apart are measured, while a 6000 ms gap or a changed interface list only
            // sets a new baseline.
            if (nextSignature == signature && lastAt > 0L && now > lastAt && now - lastAt <= 5_000L) {
                // Counters that went backwards skip the measurement but still become the new
                // baseline below.
                if (totalRx >= lastRx && totalTx >= lastTx) {
                    result.put(
                        "displaySpeedDown",
                        TrafficRate.megabytesPerSecond(lastRx, totalRx, now - lastAt)
                    ).put(
                        "displaySpeedUp",
                        TrafficRate.megabytesPerSecond(lastTx, totalTx, now - lastAt)
                    ).put("networkMeasured", true)
                }
            }
            signature = nextSignature
            lastRx = totalRx
            lastTx = totalTx
            lastAt = now
            result
        } catch (error: Throwable) {
            result
        }
    }
}
