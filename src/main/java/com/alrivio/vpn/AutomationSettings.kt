/*
 * Holds the trusted Wi-Fi list and network switches for automation, plus the three-way action
 * enum.
 */
package com.alrivio.vpn

data class AutomationSettings(
    val trustedWifiSsids: Set<String>,
    val disconnectOnTrustedWifi: Boolean,
    val connectOnUntrustedWifi: Boolean,
    val connectOnMobile: Boolean,
)

enum class AutomationVpnAction { CONNECT, DISCONNECT, NONE }
