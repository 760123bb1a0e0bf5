/*
 * Immutable value pairing a saved connection's id and name with its link.
 */
package com.alrivio.vpn

data class SavedConnection(
    val id: String,
    val name: String,
    val link: String,
)
