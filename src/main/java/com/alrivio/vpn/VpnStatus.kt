package com.alrivio.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

enum class VpnConnectionState { CONNECTED, CONNECTING, DISCONNECTED, ERROR }

/**
 * The one place the tunnel's state lives in this process; the bridge, the service, the runners and
 * the presence reporter all read and write it here.
 */
object VpnStatus {
    private val mutableState = MutableStateFlow(VpnConnectionState.DISCONNECTED)
    private val mutableConnectionId = MutableStateFlow<String?>(null)
    private val mutableTraffic = MutableStateFlow(JSONObject())
    private var manualStop = false

    val state: StateFlow<VpnConnectionState> = mutableState
    val activeConnectionId: StateFlow<String?> = mutableConnectionId
    val traffic: StateFlow<JSONObject> = mutableTraffic

    @Volatile var lastError: String? = null
        private set

    /**
     * Stores a copy stamped with "sampledAt" (epoch ms), so the reporter can tell a stale sample.
     */
    fun traffic(json: JSONObject) {
        mutableTraffic.value = JSONObject(json.toString()).put("sampledAt", System.currentTimeMillis())
    }

    @Synchronized
    fun set(state: VpnConnectionState, connectionId: String? = activeConnectionId.value) {
        when (state) {
            // A new attempt starts clean: no old error, no pending manual stop.
            VpnConnectionState.CONNECTING, VpnConnectionState.CONNECTED -> {
                lastError = null
                manualStop = false
            }
            VpnConnectionState.DISCONNECTED -> {
                // A stop the user asked for keeps no error; any other stop keeps the last one.
                if (manualStop) lastError = null
                manualStop = false
                mutableTraffic.value = JSONObject()
            }
            VpnConnectionState.ERROR -> mutableTraffic.value = JSONObject()
        }
        mutableConnectionId.value = connectionId
        mutableState.value = state
    }

    /**
     * userStopped says the failure came from a stop the user asked for: the state then becomes
     * DISCONNECTED and the message is not kept. Otherwise the state becomes ERROR with the message.
     */
    @Synchronized
    fun fail(message: String, userStopped: Boolean) {
        if (userStopped) {
            markManualStop()
            set(VpnConnectionState.DISCONNECTED)
            return
        }
        lastError = message
        manualStop = false
        set(VpnConnectionState.ERROR)
    }

    /** The next DISCONNECTED is the user's own stop, so no error is kept with it. */
    @Synchronized
    fun markManualStop() {
        manualStop = true
    }

    fun snapshot(): JSONObject = JSONObject()
        .put("state", state.value.name.lowercase())
        .put("connectionId", activeConnectionId.value ?: JSONObject.NULL)
        .put("error", lastError ?: JSONObject.NULL)
        .put("traffic", JSONObject(traffic.value.toString()))
}
