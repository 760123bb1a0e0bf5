/*
 * Common fields of every connection profile; being sealed, implementations must share this module
 * and package.
 */
package com.alrivio.vpn

sealed interface ConnectionProfile {
    val protocol: ConnectionProtocol
    val host: String
    val port: Int
    val name: String
}
