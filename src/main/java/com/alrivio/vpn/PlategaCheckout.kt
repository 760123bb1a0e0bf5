package com.alrivio.vpn

import java.net.URI

object PlategaCheckout {
    const val HOST = "pay.platega.example"

    /**
     * Only https://pay.platega.example/payment/<id> on the default port, without user info,
     * opens the payment screen. Malformed URLs give false.
     */
    fun isEntry(value: String): Boolean = runCatching {
        val uri = URI(value)
        uri.scheme == "https" &&
            uri.host == HOST &&
            uri.port in setOf(-1, 443) &&
            uri.userInfo == null &&
            uri.path.orEmpty().matches(Regex("/payment/[A-Za-z0-9-]+"))
    }.getOrDefault(false)
}
