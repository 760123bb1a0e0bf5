/*
 * Classifies the device as home, abroad or unknown by comparing two country codes, each trimmed
 * and uppercased and accepted only as exactly two letters A to Z.
 */
package com.alrivio.vpn

object AbroadDetector {

    fun determine(homeCountryCode: String?, networkCountryCode: String?): AbroadStatus {
        val home = normalizeCountryCode(homeCountryCode)
        val network = normalizeCountryCode(networkCountryCode)
        if (home == null || network == null) return AbroadStatus.UNKNOWN
        return if (home == network) AbroadStatus.HOME else AbroadStatus.ABROAD
    }

    private fun normalizeCountryCode(value: String?): String? {
        val code = value?.trim()?.uppercase() ?: return null
        // Example: " us " becomes US, while "USA" or "U1" yields null.
        if (code.length != 2) return null
        if (!code.all { it in 'A'..'Z' }) return null
        return code
    }
}
