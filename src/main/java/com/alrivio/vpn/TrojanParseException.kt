/*
 * Carries one TrojanParseError; handlers catching IllegalArgumentException also catch it, with no
 * message.
 */
package com.alrivio.vpn

class TrojanParseException(val error: TrojanParseError) : IllegalArgumentException()
