/*
 * Picks a VPN action from the network state: on Wi-Fi, by whether the SSID is in the trusted set;
 * on mobile, by one flag; otherwise NONE.
 */
package com.alrivio.vpn

object AutomationDecisionPolicy {
    /**
     * Exact, case-sensitive match; an empty set makes every SSID untrusted.
     */
    fun isTrustedWifi(ssid: String, trustedWifiSsids: Set<String>): Boolean {
        return trustedWifiSsids.contains(ssid)
    }

    fun wifiAction(settings: AutomationSettings, ssid: String): AutomationVpnAction {
        val trusted = isTrustedWifi(ssid, settings.trustedWifiSsids)
        if (trusted && settings.disconnectOnTrustedWifi) {
            return AutomationVpnAction.DISCONNECT
        }
        if (!trusted && settings.connectOnUntrustedWifi) {
            return AutomationVpnAction.CONNECT
        }
        // A trusted SSID with disconnectOnTrustedWifi off lands here, not on CONNECT.
        return AutomationVpnAction.NONE
    }

    fun mobileAction(settings: AutomationSettings): AutomationVpnAction {
        return if (settings.connectOnMobile) AutomationVpnAction.CONNECT else AutomationVpnAction.NONE
    }
}
