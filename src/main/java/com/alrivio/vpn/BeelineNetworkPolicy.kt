package com.alrivio.vpn

import org.json.JSONArray
import org.json.JSONObject

/**
 * The mobile operator's own service sites (account, balance, top-up) answer only from its network,
 * so they are resolved and routed direct, next to the payment rule.
 */
object BeelineNetworkPolicy {
    val domains = listOf("beeline.ru", "beeline.kz", "beeline.uz")

    fun apply(config: JSONObject) {
        val domainArray = JSONArray(domains)
        config.optJSONObject("dns")?.let { dns ->
            val rules = dns.optJSONArray("rules") ?: JSONArray()
            if (!has(rules, domainArray)) {
                dns.put("rules", rules.put(JSONObject().put("domain_suffix", domainArray).put("server", "bootstrap")))
            }
        }
        val route = config.getJSONObject("route")
        val rules = route.optJSONArray("rules") ?: JSONArray()
        if (has(rules, domainArray)) return
        // Placed after the leading sniff and hijack-dns rules and the payment rule, so the payment
        // rule stays first and a repeated PaymentNetworkPolicy.apply keeps the order.
        val next = JSONArray()
        var inserted = false
        val payment = JSONArray(PaymentNetworkPolicy.domains)
        for (index in 0 until rules.length()) {
            val rule = rules.getJSONObject(index)
            if (!inserted && rule.optString("action") !in setOf("sniff", "hijack-dns") && !has(JSONArray().put(rule), payment)) {
                next.put(JSONObject().put("domain_suffix", domainArray).put("action", "route").put("outbound", "direct"))
                inserted = true
            }
            next.put(rule)
        }
        if (!inserted) next.put(JSONObject().put("domain_suffix", domainArray).put("action", "route").put("outbound", "direct"))
        route.put("rules", next)
    }

    private fun has(rules: JSONArray, domains: JSONArray) = (0 until rules.length()).any {
        rules.optJSONObject(it)?.optJSONArray("domain_suffix")?.toString() == domains.toString()
    }
}
