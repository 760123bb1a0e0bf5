package com.alrivio.vpn

import android.net.Network
import java.net.InetSocketAddress
import java.net.URI
import kotlin.math.max
import org.json.JSONArray

internal suspend fun AndroidVihtBridge.pingLatency(
    connections: JSONArray,
    index: Int,
    network: Network?,
): Pair<String, Int?> {
    val connection = connections.getJSONObject(index)
    val ping = runCatching {
        // Without a network no probe runs and the ping is null.
        val boundNetwork = network ?: return@runCatching null
        val uri = URI(connection.getString("vless_uri"))
        val host = connection.optString("host").takeIf(String::isNotBlank) ?: uri.host
        // Falls back to the URI port, or 443 when the URI has none.
        val port = connection.optInt("port", uri.port.takeIf { it >= 0 } ?: 443)
        // Clamped to 900..1500 ms, so 5000 becomes 1500.
        val timeout = connection.optInt("timeoutMs", 1200).coerceIn(900, 1500)
        // Try at most two resolved addresses; the first successful connect time wins.
        boundNetwork.getAllByName(host).take(2).firstNotNullOfOrNull { address ->
            runCatching {
                boundNetwork.socketFactory.createSocket().use { socket ->
                    val started = System.nanoTime()
                    socket.connect(InetSocketAddress(address, port), timeout)
                    // Floor of 1 ms so a fast connect never reports 0.
                    max(1, ((System.nanoTime() - started) / 1_000_000).toInt())
                }
            }.getOrNull()
        }
    }.getOrNull()
    // A missing id throws here, outside the runCatching.
    return connection.getString("id") to ping
}
