/*
 * Parses a raw request from a socket stream byte by byte and checks that it is the sign-in
 * callback. read takes the request line, then headers up to an empty line, then exactly
 * Content-Length body bytes. authorized then compares the state query parameter with the expected
 * value.
 */
package com.alrivio.vpn

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URLDecoder
import java.security.MessageDigest

/**
 * Reads one HTTP/1.1 request from the loopback sign-in listener. Header lines are limited to
 * 8 KiB in all and the body to 64 KiB; anything larger or malformed throws an IOException.
 */
object LocalAuthProtocol {
    data class Request(
        val method: String,
        // The request target as sent, query included.
        val path: String,
        // Header names are lower-case.
        val headers: Map<String, String>,
        val body: String,
    )

    fun read(input: InputStream): Request {
        /**
         * One budget covers the request line and all header lines together, counting every byte
         * including CR and LF.
         */
        var budget = 8 * 1024
        fun line(): String {
            val bytes = ByteArrayOutputStream()
            while (true) {
                val next = input.read()
                if (next < 0) throw IOException("Запрос оборван")
                if (--budget < 0) throw IOException("Заголовки слишком большие")
                if (next == '\n'.code) break
                bytes.write(next)
            }
            // ISO-8859-1 maps each byte to one char, so no byte sequence fails to decode.
            return bytes.toString("ISO-8859-1").removeSuffix("\r")
        }
        val parts = line().split(' ')
        /**
         * GET /auth/callback?state=x HTTP/1.1 splits into three parts; an absolute URL or an extra
         * space is refused.
         */
        if (parts.size != 3 || !parts[2].startsWith("HTTP/1.") || !parts[1].startsWith("/")) {
            throw IOException("Неверный запрос")
        }
        val headers = mutableMapOf<String, String>()
        while (true) {
            val header = line()
            if (header.isEmpty()) break
            val colon = header.indexOf(':')
            if (colon <= 0) throw IOException("Неверный заголовок")
            headers[header.substring(0, colon).trim().lowercase()] = header.substring(colon + 1).trim()
        }
        /**
         * No Content-Length means an empty body; a negative value is caught by the range check
         * below.
         */
        val length = headers["content-length"]?.let { it.toIntOrNull() ?: throw IOException("Неверная длина") } ?: 0
        if (length !in 0..64 * 1024) throw IOException("Тело запроса слишком большое")
        val body = ByteArray(length)
        var read = 0
        /**
         * read may return fewer bytes than asked for, so it loops until the declared length has
         * arrived.
         */
        while (read < length) {
            val count = input.read(body, read, length - read)
            if (count < 0) throw IOException("Запрос оборван")
            read += count
        }
        return Request(parts[0], parts[1], headers, String(body, Charsets.UTF_8))
    }

    fun authorized(request: Request, state: String): Boolean {
        // The path before '?' must match exactly, so a trailing slash or extra segment is refused.
        if (request.path.substringBefore('?') != "/auth/callback") return false
        // Takes the first state parameter; URLDecoder turns '+' into a space, and a bad %-escape
        // makes the request unauthorized.
        val given = request.path.substringAfter('?', "").split('&')
            .firstOrNull { it.substringBefore('=') == "state" }
            ?.let { runCatching { URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }.getOrNull() }
            ?: return false
        return MessageDigest.isEqual(given.toByteArray(Charsets.UTF_8), state.toByteArray(Charsets.UTF_8))
    }
}
