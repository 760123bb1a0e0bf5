/*
 * Two routing modes: only selected items use the VPN, or selected items are excluded.
 */
package com.alrivio.vpn

enum class RoutingMode {
    ONLY_SELECTED_VIA_VPN,
    EXCLUDE_SELECTED_FROM_VPN
}
