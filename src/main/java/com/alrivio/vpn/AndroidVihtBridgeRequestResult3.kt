package com.alrivio.vpn

/**
 * Returns Unit, so the bridge caller gets no value from this launch.
 */
internal suspend fun AndroidVihtBridge.requestResult3() {
    activity.launchNativeVk()
}
