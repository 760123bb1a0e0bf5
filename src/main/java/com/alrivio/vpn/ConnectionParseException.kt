/*
 * Signals a parse failure as IllegalArgumentException while exposing the specific
 * ConnectionParseError reason.
 */
package com.alrivio.vpn

class ConnectionParseException(
    val error: ConnectionParseError,
) : IllegalArgumentException()
