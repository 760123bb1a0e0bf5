/*
 * Immutable value holding a server's country code, country name and flag emoji.
 */
package com.alrivio.vpn

data class ServerLocation(
    val countryCode: String,
    val countryName: String,
    val flagEmoji: String,
)
