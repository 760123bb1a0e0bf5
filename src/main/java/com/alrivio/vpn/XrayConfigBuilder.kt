/*
 * Translates a JSON proxy configuration, whose outbound tagged proxy-out describes the server,
 * into a second JSON configuration with log, dns, inbounds, outbounds and routing sections. build
 * calls supported first and throws when it returns false. It then derives the proxy outbound's
 * protocol settings, gets transport and TLS settings from stream, and adds a password-protected
 * SOCKS inbound and an HTTP health inbound. It also copies the route and DNS rules it can map.
 * rule gives every routing rule its shared skeleton, and the object keeps no state between calls.
 */
package com.alrivio.vpn

import org.json.JSONArray
import org.json.JSONObject

object XrayConfigBuilder {

    /**
     * Any parse failure, missing outbounds array, missing proxy-out entry or missing type makes
     * runCatching return false instead of throwing. A missing transport counts as tcp, a transport
     * without type yields an empty string, and either value must then be in the listed set.
     */
    fun supported(source: String): Boolean = runCatching {
        val outbound = proxy(JSONObject(source))
        outbound.getString("type") in setOf("vless", "vmess", "trojan", "shadowsocks") &&
            ((outbound.optJSONObject("transport")?.optString("type") ?: "tcp") in setOf("", "", "", ""))
    }.getOrDefault(false)

    /**
     * first throws NoSuchElementException when no outbound has the tag proxy-out, and getJSONArray
     * throws when outbounds is absent; supported turns both into false.
     */
    private fun proxy(root: JSONObject) = root.getJSONArray("outbounds").let { list ->
        (0 until list.length()).map { list.getJSONObject(it) }
            .first { it.optString("tag") == "proxy-out" }
    }

    fun build(source: String, socksPort: Int, healthPort: Int, username: String, password: String): JSONObject {
        // Each port feeds one inbound, so both must be valid port numbers and must differ;
        // otherwise require throws IllegalArgumentException.
        require(socksPort in 1..65535 && healthPort in 1..65535 && socksPort != healthPort)
        // supported parses the source again, so anything it rejects fails here before any output
        // is built.
        if (!supported(source)) throw IllegalArgumentException("Этот протокол пока требует прежнее ядро VPN")
        val singBox = JSONObject(source)
        val outbound = proxy(singBox)
        val type = outbound.getString("type")
        val user = JSONObject()
        val server = JSONObject().put("address", outbound.getString("server"))
            .put("port", outbound.getInt("server_port"))
        // For vless and vmess the server gets a users list inside vnext. Trojan and shadowsocks,
        // the only other types supported lets through, put credentials directly on the server
        // entry; put mutates server, so each branch extends the same object.
        val settings = when (type) {
            "vless", "vmess" -> {
                user.put("", outbound.getString("uuid"))
                if (type == "vless") {
                    user.put("encryption", "none")
                    // An absent or blank flow is left out rather than written as an empty string.
                    outbound.optString("flow").takeIf(String::isNotBlank)?.let { user.put("flow", it) }
                } else {
                    // vmess falls back to security auto and alterId 0 when the source omits them.
                    user.put("security", outbound.optString("security", "auto"))
                        .put("alterId", outbound.optInt("alter_id", 0))
                }
                JSONObject().put("vnext", JSONArray().put(server.put("users", JSONArray().put(user))))
            }
            "trojan" -> JSONObject().put("servers", JSONArray().put(server.put("password", outbound.getString("password"))))
            else -> JSONObject().put("servers", JSONArray().put(server.put("method", outbound.getString("method"))
                .put("password", outbound.getString("password"))))
        }
        val xrayOutbound = JSONObject().put("tag", "proxy").put("protocol", type)
            .put("settings", settings).put("streamSettings", stream(outbound))
        val sniffing = JSONObject().put("enabled", true)
            .put("destOverride", JSONArray(listOf("http", "tls")))
            .put("routeOnly", true)
        // SOCKS listens on socksPort with password auth for the caller's username and password,
        // UDP and sniffing. The HTTP inbound on healthPort, tagged viht-health, has empty settings
        // and no sniffing.
        val inbounds = JSONArray()
            .put(JSONObject().put("tag", "").put("listen", "").put("port", socksPort)
                .put("protocol", "socks").put("settings", JSONObject().put("auth", "password")
                    .put("accounts", JSONArray().put(JSONObject().put("user", username).put("pass", password)))
                    .put("udp", true).put("", "")).put("sniffing", sniffing))
            .put(JSONObject().put("tag", "viht-health").put("listen", "").put("port", healthPort)
                .put("protocol", "http").put("settings", JSONObject()))
        // These fixed rules sit ahead of every copied rule. Health traffic goes to proxy, and port
        // 53 traffic on tcp and udp goes to the dns outbound.
        val rules = JSONArray()
            .put(rule("proxy").put("inboundTag", JSONArray(listOf("viht-health"))))
            .put(rule("proxy").put("inboundTag", JSONArray(listOf(""))))
            .put(rule("dns").put("inboundTag", JSONArray(listOf(""))).put("port", "53")
                .put("network", "tcp,udp"))
        val sourceRules = singBox.getJSONObject("route").optJSONArray("rules") ?: JSONArray()
        for (i in 0 until sourceRules.length()) {
            val route = sourceRules.getJSONObject(i)
            // The loop skips rules bound to an inbound or using the sniff or hijack-dns action.
            // reject becomes block, and any other target than direct, proxy or block drops the
            // rule; for example, outbound proxy-out is discarded.
            if (route.has("inbound") || route.optString("action") in setOf("sniff", "hijack-dns")) continue
            var target = if (route.optString("action") == "reject") "block" else route.optString("outbound")
            if (target !in setOf("direct", "proxy", "block")) continue
            val converted = rule(target)
            val domains = JSONArray()
            // Exact domains get the full: prefix and suffixes the domain: prefix, so a suffix
            // example.com becomes domain:example.com.
            route.optJSONArray("domain")?.let { source -> for (j in 0 until source.length()) domains.put("full:${source.getString(j)}") }
            route.optJSONArray("domain_suffix")?.let { source -> for (j in 0 until source.length()) domains.put("domain:${source.getString(j).trimStart(*charArrayOf())}") }
            if (domains.length() > 0) converted.put("domain", domains)
            route.optJSONArray("ip_cidr")?.let { converted.put("", it) }
            if (route.optBoolean("ip_is_private")) converted.put("", JSONArray(listOf(
                "","","","",
                "","","","::1/128")))
            // Ports are joined into one comma-separated string, so [80, 443] becomes "80,443".
            route.optJSONArray("port")?.let { converted.put("port", (0 until it.length()).joinToString(",") { index ->
                it.get(index).toString()
            }) }
            route.optString("network").takeIf(String::isNotBlank)?.let { converted.put("network", it) }
            // rule already holds type and outboundTag, so a rule is kept only when at least one
            // match condition was added.
            if (converted.length() > 2) rules.put(converted)
        }
        val dnsSource = singBox.getJSONObject("dns")
        val dnsServers = dnsSource.getJSONArray("servers").let { list ->
            (0 until list.length()).map { list.getJSONObject(it) }
        }.associateBy { it.optString("tag") }
        val remote = dnsServers["remote"]?.optString("server") ?: "1.1.1.1"
        val bootstrap = dnsServers["bootstrap"]?.optString("server") ?: "1.1.1.1"
        if (bootstrap != remote) {
            // When the two differ, a direct rule for the bootstrap address goes in at index 1,
            // after the health rule and ahead of the rest. Writing back index by index also
            // appends the one extra element.
            val withBootstrap = JSONArray().put(rules.get(0))
                .put(rule("direct").put("inboundTag", JSONArray(listOf("")))
                    .put("", JSONArray(listOf(bootstrap))))
            for (i in 1 until rules.length()) withBootstrap.put(rules.get(i))
            for (i in 0 until withBootstrap.length()) rules.put(i, withBootstrap.get(i))
        }
        val xrayDnsServers = JSONArray()
        val sourceDnsRules = dnsSource.optJSONArray("rules") ?: JSONArray()
        for (i in 0 until sourceDnsRules.length()) {
            val dnsRule = sourceDnsRules.getJSONObject(i)
            // Only DNS rules that have domain_suffix and name the bootstrap server become entries.
            // Each resolves those suffixes through the bootstrap address with skipFallback set.
            val suffixes = dnsRule.optJSONArray("domain_suffix") ?: continue
            if (dnsRule.optString("server") != "bootstrap") continue
            val domains = (0 until suffixes.length()).map {
                "domain:${suffixes.getString(it).trimStart(*charArrayOf())}"
            }
            xrayDnsServers.put(JSONObject().put("address", bootstrap)
                .put("domains", JSONArray(domains)).put("skipFallback", true))
        }
        // The remote server is added last as a plain address, after any domain-restricted
        // bootstrap entries.
        xrayDnsServers.put(remote)
        val dns = JSONObject().put("tag", "").put("queryStrategy", "")
            .put("servers", xrayDnsServers)
        // The proxy outbound is listed first, followed by direct, block and dns outbounds whose
        // tags match the targets the rules use.
        return JSONObject().put("log", JSONObject().put("loglevel", "warning"))
            .put("dns", dns).put("inbounds", inbounds)
            .put("outbounds", JSONArray().put(xrayOutbound)
                .put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
                .put(JSONObject().put("tag", "block").put("protocol", "blackhole"))
                .put(JSONObject().put("tag", "dns").put("protocol", "dns")))
            .put("routing", JSONObject().put("domainStrategy", "").put("rules", rules))
    }

    /**
     * build counts these two keys when deciding whether a copied rule gained any condition.
     */
    private fun rule(outboundTag: String) = JSONObject().put("type", "field")
        .put("outboundTag", outboundTag)

    /**
     * With no transport object the network is tcp and no transport-specific settings are added. A
     * transport without type gives an empty network name.
     */
    private fun stream(outbound: JSONObject): JSONObject {
        val transport = outbound.optJSONObject("transport")
        val network = transport?.optString("type") ?: "tcp"
        val stream = JSONObject().put("network", network)
        // transport branches are selected by hash code first, then by name
        when {
            // Each matching branch adds one settings object. The wsSettings and httpupgrade
            // branches default path to /, and wsSettings headers default to an empty object.
            network.hashCode() == 3804 && network == "" -> stream.put("wsSettings", JSONObject().put("path", transport?.optString("path", "/"))
                .put("headers", transport?.optJSONObject("headers") ?: JSONObject()))
            network == "httpupgrade" -> stream.put("httpupgradeSettings", JSONObject()
                .put("path", transport?.optString("path", "/")).put("host", transport?.optString("host")))
            network.hashCode() == 3181598 && network == "" -> stream.put("grpcSettings", JSONObject()
                .put("serviceName", transport?.optString("service_name")))
        }
        val tls = outbound.optJSONObject("tls")
        // Unless tls.enabled is true the stream gets security none. Otherwise serverName and an
        // optional non-blank uTLS fingerprint go into the settings for both modes.
        if (tls?.optBoolean("enabled") == true) {
            val reality = tls.optJSONObject("reality")
            val settings = JSONObject().put("serverName", tls.optString("server_name"))
            tls.optJSONObject("utls")?.optString("fingerprint")?.takeIf(String::isNotBlank)
                ?.let { settings.put("fingerprint", it) }
            // Reality mode uses public_key as password and throws if it is missing. Plain tls
            // instead adds allowInsecure, defaulting to false, and the alpn array when present.
            if (reality?.optBoolean("enabled") == true) {
                settings.put("password", reality.getString("public_key"))
                    .put("shortId", reality.optString("short_id"))
                stream.put("security", "reality").put("realitySettings", settings)
            } else {
                settings.put("allowInsecure", tls.optBoolean("insecure", false))
                tls.optJSONArray("alpn")?.let { settings.put("alpn", it) }
                stream.put("security", "tls").put("tlsSettings", settings)
            }
        } else stream.put("security", "none")
        return stream
    }
}
