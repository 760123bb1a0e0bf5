/*
 * Exposes the bridge's failNativeVk as a function value, passing the cancelled flag through.
 */
package com.alrivio.vpn

private class FailNativeVkCallback(
    private val receiver: AndroidVihtBridge,
) : (Boolean) -> Unit {
    override fun invoke(cancelled: Boolean) {
        receiver.failNativeVk(cancelled)
    }
}
