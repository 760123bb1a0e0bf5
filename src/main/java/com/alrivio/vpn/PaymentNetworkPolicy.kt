/*
 * Edits a generated config in place so that the listed domains resolve through a UDP DNS server
 * tagged bootstrap and are routed to the direct outbound, then passes the config on to
 * BeelineNetworkPolicy.apply. The DNS and route rule lists are rebuilt with earlier copies of
 * these rules removed, so applying the policy twice still leaves one rule of each.
 */
package com.alrivio.vpn

import org.json.JSONArray
import org.json.JSONObject

object PaymentNetworkPolicy {
    val domains = listOf(
        "yoomoney.ru", "yookassa.ru", "nspk.ru", "yastatic.net",
        "facct.ru", "smartcaptcha.yandexcloud.net"
    )

    /**
     * The app's own package comes first, and duplicates from VpnBypassSettings are dropped.
     */
    fun directPackages(ownPackage: String, settings: JSONObject): List<String> =
        (listOf(ownPackage) + VpnBypassSettings.packages(settings)).distinct()

    fun apply(config: JSONObject) {
        // Without a dns block or a server list nothing changes, and the route and Beeline steps
        // are skipped as well.
        val dns = config.optJSONObject("dns") ?: return
        val servers = dns.optJSONArray("servers") ?: return
        val hasBootstrap = (0 until servers.length()).any { index ->
            servers.getJSONObject(index).optString("tag") == "bootstrap"
        }
        if (!hasBootstrap) {
            servers.put(
                JSONObject()
                    .put("type", "udp")
                    .put("tag", "bootstrap")
                    .put("server", "1.1.1.1")
            )
        }
        val domainArray = JSONArray(domains)
        val existingRules = dns.optJSONArray("rules")
        // The payment DNS rule is placed first so it is checked before every existing rule.
        val dnsRules = JSONArray().put(
            JSONObject()
                .put("domain_suffix", domainArray)
                .put("server", "bootstrap")
        )
        val previousDnsRules = existingRules ?: JSONArray()
        for (index in 0 until previousDnsRules.length()) {
            val rule = previousDnsRules.getJSONObject(index)
            // A rule counts as a payment rule only when its domain_suffix array serializes to
            // exactly this list, so a reordered or partial list is kept.
            if (!paymentRule(domainArray, rule)) dnsRules.put(previousDnsRules.get(index))
        }
        dns.put("rules", dnsRules).put("reverse_mapping", true)
        // Unlike the dns lookups above, this call throws when route is missing.
        val route = config.getJSONObject("route")
        val routeRules = route.optJSONArray("rules") ?: JSONArray()
        val paymentRouteRule = JSONObject()
            .put("domain_suffix", domainArray)
            .put("action", "route")
            .put("outbound", "direct")
        val nextRoute = JSONArray()
        var inserted = false
        for (index in 0 until routeRules.length()) {
            val rule = routeRules.getJSONObject(index)
            if (paymentRule(domainArray, rule)) continue
            // The rule goes before the first rule that is neither sniff nor hijack-dns. For
            // example, sniff, hijack-dns, X becomes sniff, hijack-dns, payment, X.
            if (!inserted && rule.optString("action") !in setOf("sniff", "hijack-dns")) {
                nextRoute.put(paymentRouteRule)
                inserted = true
            }
            nextRoute.put(rule)
        }
        // If the list is empty or holds only sniff and hijack-dns rules, the rule is appended at
        // the end.
        if (!inserted) nextRoute.put(paymentRouteRule)
        route.put("rules", nextRoute)
        BeelineNetworkPolicy.apply(config)
    }

    private fun paymentRule(domains: JSONArray, rule: JSONObject): Boolean =
        rule.optJSONArray("domain_suffix")?.toString() == domains.toString()
}
