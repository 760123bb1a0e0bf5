package com.alrivio.vpn

import kotlinx.coroutines.flow.first

/**
 * Both DISCONNECTED and ERROR end the wait; the matching state is returned.
 */
private suspend fun awaitDisconnected() = VpnStatus.state.first {
    it == VpnConnectionState.DISCONNECTED || it == VpnConnectionState.ERROR
}
