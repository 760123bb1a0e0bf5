/*
 * Pairs an HTTP status code with the response body text.
 */
package com.alrivio.vpn

data class HttpReply(
    val status: Int,
    val body: String
)
