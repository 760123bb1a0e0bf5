/*
 * Immutable device record; ip, lastActive and isCurrent have defaults.
 */
package com.alrivio.vpn

data class VihtDevice(
    val id: String, val model: String, val os: String, val hwid: String,
    val ip: String? = null, val lastActive: String = "", val isCurrent: Boolean = false,
)
