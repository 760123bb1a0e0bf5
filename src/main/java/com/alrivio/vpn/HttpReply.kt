package com.alrivio.vpn

internal data class HttpReply(
    val status: Int,
    val body: String
)
