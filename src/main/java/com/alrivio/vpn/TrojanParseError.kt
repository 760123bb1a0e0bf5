/*
 * Lists four failure kinds, each carried by TrojanParseException's error field.
 */
package com.alrivio.vpn

enum class TrojanParseError {
    INVALID_SCHEME,
    MISSING_PASSWORD,
    MISSING_HOST,
    INVALID_PORT,
}
