package com.alrivio.vpn

import kotlinx.coroutines.flow.first

/**
 * ERROR ends the wait for any id; CONNECTED counts only for id.
 */
internal suspend fun awaitConnectionState(id: String) = VpnStatus.state.first { state ->
    state == VpnConnectionState.CONNECTED && VpnStatus.activeConnectionId.value == id ||
        state == VpnConnectionState.ERROR
}
