/*
 * The three outcomes of AbroadDetector.determine, where UNKNOWN covers a missing or malformed code
 * on either side.
 */
package com.alrivio.vpn

enum class AbroadStatus {
    HOME,
    ABROAD,
    UNKNOWN,
}
