package com.alrivio.vpn

import android.content.Context
import java.net.URLDecoder

enum class ConnectionProtocol { VLESS, TROJAN }

/**
 * The query parameters every supported link shares: security (tls or reality), sni, fingerprint,
 * reality key and short id, alpn, and the transport (type, path, host, serviceName).
 */
data class VlessProfile(
    override val host: String,
    override val port: Int,
    override val name: String,
    val uuid: String,
    val flow: String,
    val security: String,
    val sni: String,
    val fp: String,
    val pbk: String,
    val sid: String,
    val alpn: List<String>,
    val transport: String,
    val path: String,
    val transportHost: String,
    val serviceName: String,
) : ConnectionProfile {
    override val protocol = ConnectionProtocol.VLESS
}

/**
 * Same shape as VlessProfile without uuid, flow and the reality fields; the password is the
 * decoded user part of the link.
 */
data class TrojanProfile(
    override val host: String,
    override val port: Int,
    override val name: String,
    val password: String,
    val security: String,
    val sni: String,
    val fp: String,
    val alpn: List<String>,
    val transport: String,
    val path: String,
    val transportHost: String,
    val serviceName: String,
) : ConnectionProfile {
    override val protocol = ConnectionProtocol.TROJAN
}

object ConnectionProfileParser {
    // Links are a few hundred characters; 8 KiB leaves room for long names and paths.
    private const val MAX_LENGTH = 8 * 1024
    /**
     * Accepted values of the type parameter once raw has been mapped to tcp; transport() refuses
     * anything else.
     */
    private val transports = setOf("tcp", "ws", "grpc", "httpupgrade")

    /**
     * Trims first, so a link pasted with surrounding spaces or a trailing newline is accepted,
     * while a space left inside still fails the character check.
     */
    fun parse(link: String): ConnectionProfile {
        val input = link.trim()
        // The limit is counted in UTF-16 chars after trimming: 8,192 passes, 8,193 throws
        // INPUT_TOO_LARGE.
        if (input.length > MAX_LENGTH) throw ConnectionParseException(ConnectionParseError.INPUT_TOO_LARGE)
        // Whitespace and control characters never belong in a link; encoded forms (%20) do.
        if (input.any { it.isWhitespace() || it.isISOControl() }) {
            throw ConnectionParseException(ConnectionParseError.INVALID_CHARACTERS)
        }
        return when (input.substringBefore(':', "").lowercase()) {
            "vless" -> parseVless(input)
            "trojan" -> parseTrojan(input)
            else -> throw ConnectionParseException(ConnectionParseError.UNSUPPORTED_PROTOCOL)
        }
    }

    /**
     * The checks run in order and the first failing require stops parsing, so a link with both a
     * bad UUID and a bad port reports the UUID.
     */
    private fun parseVless(input: String): VlessProfile {
        require(input.startsWith("vless://", ignoreCase = true)) { "Ссылка VLESS должна начинаться с vless://" }
        val link = split(input.substring("vless://".length))
        val uuid = link.user
        // The user part must be a full 8-4-4-4-12 hex UUID; upper-case digits pass and are stored
        // lower-cased.
        require(uuid.matches(Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"))) {
            "В ссылке VLESS нет корректного UUID"
        }
        require(link.host.isNotBlank()) { "В ссылке VLESS не указан сервер" }
        // A missing port and an empty or non-numeric one (host:) both fail here, because VLESS has
        // no default port.
        val port = link.port?.toIntOrNull()
        require(port != null && port in 1..65535) { "В ссылке VLESS указан неверный порт" }
        val query = link.query
        // Only an absent, blank or exactly lower-case none value is accepted.
        require(query["encryption"].isNullOrBlank() || query["encryption"] == "none") {
            "Шифрование VLESS не поддерживается"
        }
        // Absent security means none for VLESS, and the value is lower-cased, so TLS and tls are
        // the same.
        val security = query["security"].orEmpty().ifBlank { "none" }.lowercase()
        require(security in setOf("none", "tls", "reality")) { "Защита «$security» не поддерживается" }
        val flow = query["flow"].orEmpty()
        require(flow.isBlank() || flow == "xtls-rprx-vision") { "Flow «$flow» не поддерживается" }
        val pbk = query["pbk"].orEmpty()
        // Only REALITY needs the public key; sid may stay empty.
        if (security == "reality") require(pbk.isNotBlank()) { "В ссылке REALITY нет открытого ключа" }
        val transport = transport(query)
        // sni falls back to the peer parameter, and a blank name falls back to the host, so a link
        // with no #fragment is named after its server.
        return VlessProfile(
            host = link.host,
            port = port,
            name = link.name.ifBlank { link.host },
            uuid = uuid.lowercase(),
            flow = flow,
            security = security,
            sni = query["sni"].orEmpty().ifBlank { query["peer"].orEmpty() },
            fp = query["fp"].orEmpty(),
            pbk = pbk,
            sid = query["sid"].orEmpty(),
            alpn = alpn(query),
            transport = transport,
            path = query["path"].orEmpty(),
            transportHost = query["host"].orEmpty(),
            serviceName = query["serviceName"].orEmpty(),
        )
    }

    private fun parseTrojan(input: String): TrojanProfile {
        // Failures before the query throw TrojanParseException so they get their own localized
        // texts; the later checks use require.
        if (!input.startsWith("trojan://", ignoreCase = true)) throw TrojanParseException(TrojanParseError.INVALID_SCHEME)
        val link = split(input.substring("trojan://".length))
        // Only an empty password fails; any non-empty decoded text is accepted.
        if (link.user.isEmpty()) throw TrojanParseException(TrojanParseError.MISSING_PASSWORD)
        if (link.host.isBlank()) throw TrojanParseException(TrojanParseError.MISSING_HOST)
        // Trojan runs over TLS, so a link without a port means 443.
        val port = if (link.port == null) 443 else link.port.toIntOrNull()
        // An explicit but bad port such as host: (port "") or host:0 is INVALID_PORT; only a
        // missing port gets the 443 default.
        if (port == null || port !in 1..65535) throw TrojanParseException(TrojanParseError.INVALID_PORT)
        val query = link.query
        // Trojan defaults to tls, and reality is refused here even though VLESS accepts it.
        val security = query["security"].orEmpty().ifBlank { "tls" }.lowercase()
        require(security in setOf("none", "tls")) { "Защита «$security» не поддерживается" }
        return TrojanProfile(
            host = link.host,
            port = port,
            name = link.name.ifBlank { link.host },
            password = link.user,
            security = security,
            sni = query["sni"].orEmpty().ifBlank { query["peer"].orEmpty() },
            fp = query["fp"].orEmpty(),
            alpn = alpn(query),
            transport = transport(query),
            path = query["path"].orEmpty(),
            transportHost = query["host"].orEmpty(),
            serviceName = query["serviceName"].orEmpty(),
        )
    }

    /**
     * Shared by both protocols: type=RAW, type=raw and a missing type all give tcp.
     */
    private fun transport(query: Map<String, String>): String {
        // Newer clients call plain TCP "raw".
        val type = query["type"].orEmpty().ifBlank { "tcp" }.lowercase().let { if (it == "raw") "tcp" else it }
        require(type in transports) { "Транспорт «$type» не поддерживается" }
        return type
    }

    /**
     * alpn=h2, http/1.1, gives [h2, http/1.1]: pieces are trimmed and empty ones dropped; with no
     * alpn the list is empty.
     */
    private fun alpn(query: Map<String, String>) =
        query["alpn"].orEmpty().split(',').map(String::trim).filter(String::isNotEmpty)

    /**
     * The pieces of a link after percent-decoding; the port stays text so each protocol applies
     * its own default and range check.
     */
    private class Link(
        val user: String,
        val host: String,
        val port: String?,
        val query: Map<String, String>,
        val name: String,
    )

    /**
     * Splits user@host:port?query#name by hand: passwords may hold characters java.net.URI
     * rejects. The user part ends at the last '@'; an IPv6 host stays in brackets in the link.
     */
    private fun split(rest: String): Link {
        // The fragment is cut off first, so a '?' or '@' inside the name cannot reach the query or
        // user part; with no '#' the name is empty.
        val name = decode(rest.substringAfter('#', ""))
        val withoutName = rest.substringBefore('#')
        // A pair without '=' maps to an empty value, and a repeated key keeps its last value:
        // ?a=1&a=2 gives a=2.
        val query = withoutName.substringAfter('?', "").split('&').filter(String::isNotEmpty).associate {
            decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
        }
        val authority = withoutName.substringBefore('?')
        val user = if ('@' in authority) decode(authority.substringBeforeLast('@')) else ""
        // Anything after a '/' in the address is dropped, so host:443/?type=ws yields host:443.
        val address = authority.substringAfterLast('@').substringBefore('/')
        val host: String
        val port: String?
        if (address.startsWith("[")) {
            // For u@[::1]:8443 the host is ::1 and the port 8443; [::1] alone leaves the port
            // null.
            host = address.substringAfter('[').substringBefore(']')
            port = address.substringAfter("]", "").takeIf { it.startsWith(":") }?.substring(1)
        } else {
            // Without brackets the first colon splits host from port, so h:1:2 gives port "1:2",
            // which then fails the port check.
            host = address.substringBefore(':')
            port = if (':' in address) address.substringAfter(':') else null
        }
        // Only the host is lower-cased; the user part and query values keep their case.
        return Link(user, host.lowercase(), port, query, name.trim())
    }

    // '+' is kept literal: links percent-encode spaces, and base64 passwords hold '+'.
    private fun decode(value: String): String =
        runCatching { URLDecoder.decode(value.replace("+", "%2B"), "UTF-8") }
            .getOrElse { throw IllegalArgumentException("Ссылка содержит неверную %-кодировку") }
}

/**
 * A user-facing text for a link or config error: the parse errors have their own strings, any other
 * error shows its message.
 */
fun localizedVpnMessage(error: Throwable, context: Context): String = when (error) {
    is TrojanParseException -> context.getString(
        when (error.error) {
            // The when is exhaustive over TrojanParseError, so a new value needs its own string
            // here, and the same holds for ConnectionParseError below.
            TrojanParseError.INVALID_SCHEME -> R.string.trojan_error_invalid_scheme
            TrojanParseError.MISSING_PASSWORD -> R.string.trojan_error_missing_password
            TrojanParseError.MISSING_HOST -> R.string.trojan_error_missing_host
            TrojanParseError.INVALID_PORT -> R.string.trojan_error_invalid_port
        }
    )
    is ConnectionParseException -> context.getString(
        when (error.error) {
            ConnectionParseError.UNSUPPORTED_PROTOCOL -> R.string.connection_error_unsupported_protocol
            ConnectionParseError.INPUT_TOO_LARGE -> R.string.connection_error_input_too_large
            ConnectionParseError.INVALID_CHARACTERS -> R.string.connection_error_invalid_characters
        }
    )
    else -> error.message?.takeIf(String::isNotBlank) ?: "Не удалось разобрать ссылку подключения"
}
