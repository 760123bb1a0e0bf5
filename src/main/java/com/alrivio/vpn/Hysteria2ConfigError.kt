/*
 * Names four Hysteria2 configuration errors; they carry no data or behaviour.
 */
package com.alrivio.vpn

internal enum class Hysteria2ConfigError {
    UNSUPPORTED_OBFS,
    MISSING_OBFS_PASSWORD,
    UNSUPPORTED_CERTIFICATE_PIN,
    UNSUPPORTED_ECH
}
