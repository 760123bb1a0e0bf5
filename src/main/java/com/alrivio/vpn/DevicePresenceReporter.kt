/*
 * Sends device heartbeats to the cabinet API while the VPN is connected, and one more when it
 * stops. connected() starts a loop on an IO scope that reports every 15 seconds while the state
 * stays CONNECTED. stopped() cancels that loop and sends one final report. A mutex runs reports
 * one at a time, so the final report waits for any report already in flight.
 */
package com.alrivio.vpn

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object DevicePresenceReporter {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val requests = Mutex()
    /**
     * Null until the first call; lets stopped() skip repeated stop calls.
     */
    private var requestedState: Boolean? = null
    private var periodic: Job? = null

    suspend fun report(context: Context) {
        requests.withLock {
            if (!AndroidSessionStore.hasSession(context)) return
            try {
                val traffic = VpnStatus.traffic.value
                val body = JSONObject()
                val connected = VpnStatus.state.value == VpnConnectionState.CONNECTED
                // A missing sampledAt counts as 0, so the age is huge and traffic is left out.
                val sampleAgeMs = System.currentTimeMillis() - traffic.optLong("sampledAt", 0)
                val download = traffic.optDouble("speedDown", Double.NaN)
                val upload = traffic.optDouble("speedUp", Double.NaN)
                if (connected && sampleAgeMs in 0..10_000 && download.isFinite() && upload.isFinite()) {
                    // Each speed is scaled by 1,048,576; for example, 2.5 becomes 2,621,440 bps.
                    // Negative speeds clamp to 0.
                    body.put("traffic", JSONObject()
                        .put("download_bps", (download.coerceAtLeast(0.0) * 1_048_576).toLong())
                        .put("upload_bps", (upload.coerceAtLeast(0.0) * 1_048_576).toLong()))
                }
                val response = AndroidCabinetApi.request(
                    context,
                    JSONObject().put("action", "device-heartbeat").put("method", "POST").put("body", body)
                )
                // A denied response stops the service only while the user still wants the VPN
                // running.
                if (DeviceAccessPolicy.denied(response) && VpnRunStore.desired(context)) {
                    AutoVlessVpnService.stop(
                        context,
                        "Устройство отключено в подписке",
                    )
                }
                if (VpnRunStore.desired(context)) AppAnnouncements.whileConnected(context)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Heartbeat failures are ignored; the next report retries.
            }
        }
    }

    @Synchronized
    fun connected(context: Context) {
        requestedState = true
        // Cancelling the old job keeps at most one periodic loop alive.
        periodic?.cancel()
        val applicationContext = context.applicationContext
        periodic = scope.launch {
            // The loop also ends once the state leaves CONNECTED, but periodic stays set.
            while (isActive && VpnStatus.state.value == VpnConnectionState.CONNECTED) {
                report(applicationContext)
                delay(15_000)
            }
        }
    }

    @Synchronized
    fun stopped(context: Context) {
        if (requestedState == false) return
        requestedState = false
        periodic?.cancel()
        periodic = null
        scope.launch { report(context.applicationContext) }
    }
}
