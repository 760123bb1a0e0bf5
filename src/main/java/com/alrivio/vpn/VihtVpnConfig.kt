package com.alrivio.vpn

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the sing-box config for a parsed link and the VPN settings. The tun inbound leaves routing
 * to VpnService (auto_route off); the proxy outbound is tagged "proxy-out" and is the final route.
 */
object VihtVpnConfig {
    fun build(profile: ConnectionProfile, settings: JSONObject): String {
        val dnsRules = JSONArray()
        val routeRules = JSONArray()
            .put(JSONObject().put("action", "sniff"))
            .put(JSONObject().put("protocol", "dns").put("action", "hijack-dns"))
        // A missing flag counts as on, as in the bridge's settings comparison.
        if (settings.optBoolean("allowLan", true)) {
            routeRules.put(JSONObject().put("ip_is_private", true).put("action", "route").put("outbound", "direct"))
        }
        val bypass = VpnBypassSettings.domains(settings)
        if (bypass.isNotEmpty()) {
            dnsRules.put(JSONObject().put("domain_suffix", JSONArray(bypass)).put("server", "bootstrap"))
            routeRules.put(JSONObject().put("domain_suffix", JSONArray(bypass)).put("action", "route")
                .put("outbound", "direct"))
        }
        if (settings.optBoolean("bypassRussia", true)) {
            // The .рф zone as it appears in DNS names and TLS SNI: punycode.
            val russian = JSONArray(listOf("ru", "xn--p1ai"))
            dnsRules.put(JSONObject().put("domain_suffix", russian).put("server", "bootstrap"))
            routeRules.put(JSONObject().put("domain_suffix", russian).put("action", "route").put("outbound", "direct"))
        }
        val config = JSONObject()
            .put("log", JSONObject()
                .put("level", if (settings.optBoolean("detailedLogs", false)) "debug" else "warn")
                .put("timestamp", true))
            .put("dns", JSONObject()
                .put("servers", JSONArray()
                    // Remote lookups go through the proxy; bootstrap resolves direct names locally.
                    .put(JSONObject().put("type", "https").put("tag", "remote").put("server", "1.1.1.1")
                        .put("detour", "proxy-out"))
                    .put(JSONObject().put("type", "udp").put("tag", "bootstrap").put("server", "77.88.8.8")))
                .put("rules", dnsRules)
                .put("final", "remote")
                .put("strategy", "ipv4_only"))
            .put("inbounds", JSONArray().put(JSONObject()
                .put("type", "tun")
                .put("tag", "tun-in")
                .put("address", JSONArray(listOf("172.19.0.1/30")))
                .put("mtu", 1400)
                .put("auto_route", false)
                .put("stack", "mixed")))
            .put("outbounds", JSONArray()
                .put(outbound(profile))
                .put(JSONObject().put("type", "direct").put("tag", "direct"))
                .put(JSONObject().put("type", "block").put("tag", "block")))
            .put("route", JSONObject()
                .put("rules", routeRules)
                .put("final", "proxy-out")
                .put("default_domain_resolver", "bootstrap"))
        PaymentNetworkPolicy.apply(config)
        return config.toString()
    }

    private fun outbound(profile: ConnectionProfile): JSONObject {
        val outbound = JSONObject().put("tag", "proxy-out")
            .put("server", profile.host)
            .put("server_port", profile.port)
        when (profile) {
            is VlessProfile -> {
                outbound.put("type", "vless").put("uuid", profile.uuid)
                if (profile.flow.isNotBlank()) outbound.put("flow", profile.flow)
                tls(profile.security, profile.sni.ifBlank { profile.host }, profile.fp, profile.alpn)?.let { tls ->
                    if (profile.security == "reality") {
                        tls.put("reality", JSONObject().put("enabled", true)
                            .put("public_key", profile.pbk).put("short_id", profile.sid))
                    }
                    outbound.put("tls", tls)
                }
                transport(profile.transport, profile.path, profile.transportHost, profile.serviceName)
                    ?.let { outbound.put("transport", it) }
            }
            is TrojanProfile -> {
                outbound.put("type", "trojan").put("password", profile.password)
                tls(profile.security, profile.sni.ifBlank { profile.host }, profile.fp, profile.alpn)
                    ?.let { outbound.put("tls", it) }
                transport(profile.transport, profile.path, profile.transportHost, profile.serviceName)
                    ?.let { outbound.put("transport", it) }
            }
        }
        return outbound
    }

    private fun tls(security: String, serverName: String, fingerprint: String, alpn: List<String>): JSONObject? {
        if (security == "none") return null
        val tls = JSONObject().put("enabled", true).put("server_name", serverName)
        // REALITY needs a uTLS fingerprint; chrome is the usual default.
        val fp = fingerprint.ifBlank { if (security == "reality") "chrome" else "" }
        if (fp.isNotBlank()) tls.put("utls", JSONObject().put("enabled", true).put("fingerprint", fp))
        if (alpn.isNotEmpty()) tls.put("alpn", JSONArray(alpn))
        return tls
    }

    /** Plain TCP has no transport object. */
    private fun transport(type: String, path: String, host: String, serviceName: String): JSONObject? = when (type) {
        "ws" -> JSONObject().put("type", "ws").put("path", path.ifBlank { "/" }).also {
            if (host.isNotBlank()) it.put("headers", JSONObject().put("Host", host))
        }
        "httpupgrade" -> JSONObject().put("type", "httpupgrade").put("path", path.ifBlank { "/" }).also {
            if (host.isNotBlank()) it.put("host", host)
        }
        "grpc" -> JSONObject().put("type", "grpc").put("service_name", serviceName)
        else -> null
    }
}
