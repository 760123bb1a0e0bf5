package com.alrivio.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import java.net.URL
import org.json.JSONObject

/**
 * What checkVpnConnection answers: the tunnel state, whether Android sees a VPN network, and one
 * HTTPS request with its latency. Blocking; callers run it off the main thread.
 */
object VpnDiagnostics {
    private const val DEFAULT_URL = "https://service.example/api/ping"

    fun check(context: Context, options: JSONObject?): JSONObject {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val vpnNetwork = runCatching {
            connectivity.allNetworks.any {
                connectivity.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
        }.getOrDefault(false)
        // Only an HTTPS address is probed; anything else falls back to the service's own ping.
        val url = options?.optString("url").orEmpty()
            .takeIf { runCatching { URL(it).protocol == "https" }.getOrDefault(false) } ?: DEFAULT_URL
        val started = SystemClock.elapsedRealtime()
        val probe = JSONObject().put("url", url)
        try {
            val reply = VihtHttp.request(url, readTimeoutMs = options?.optInt("timeoutMs", 8000) ?: 8000)
            probe.put("ok", reply.status in 200..399).put("status", reply.status)
        } catch (error: Exception) {
            probe.put("ok", false).put("error", error.message ?: error.javaClass.simpleName)
        }
        probe.put("latencyMs", SystemClock.elapsedRealtime() - started)
        return JSONObject()
            .put("ok", probe.getBoolean("ok"))
            .put("state", VpnStatus.state.value.name.lowercase())
            .put("connectionId", VpnStatus.activeConnectionId.value ?: JSONObject.NULL)
            .put("vpnNetwork", vpnNetwork)
            .put("probe", probe)
    }
}
