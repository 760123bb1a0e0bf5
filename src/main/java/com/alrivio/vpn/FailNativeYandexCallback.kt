/*
 * Exposes the bridge's failNativeYandex as a (Boolean) -> Unit, passing each call's cancelled flag
 * through unchanged.
 */
package com.alrivio.vpn

private class FailNativeYandexCallback(
    private val receiver: AndroidVihtBridge,
) : (Boolean) -> Unit {
    override fun invoke(cancelled: Boolean) {
        receiver.failNativeYandex(cancelled)
    }
}
