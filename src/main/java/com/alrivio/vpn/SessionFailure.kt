/*
 * Exception carrying a message plus an unauthorized flag that defaults to false.
 */
package com.alrivio.vpn

class SessionFailure(
    message: String,
    val unauthorized: Boolean = false,
) : Exception(message)
