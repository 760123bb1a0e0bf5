/*
 * Enumerates the reasons a connection parse can fail, each carried by ConnectionParseException.
 */
package com.alrivio.vpn

enum class ConnectionParseError {
    UNSUPPORTED_PROTOCOL,
    INPUT_TOO_LARGE,
    INVALID_CHARACTERS,
}
