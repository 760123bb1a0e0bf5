package com.alrivio.vpn

import java.net.IDN
import org.json.JSONObject

/**
 * The user's own bypass lists: domains routed direct and apps left out of the tunnel. Entries are
 * normalised and checked; a bad entry throws IllegalArgumentException with a text for the user.
 */
object VpnBypassSettings {
    private const val MAX_ENTRIES = 500
    private val label = Regex("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?")
    private val packageName = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")

    fun domains(settings: JSONObject): List<String> = entries(settings, "bypassDomains").map { raw ->
        // "*.site.ru", ".site.ru" and "site.ru" all mean the domain with its subdomains.
        val domain = raw.lowercase().removePrefix("*.").removePrefix(".").removeSuffix(".")
        val ascii = runCatching { IDN.toASCII(domain) }.getOrDefault("")
        require(ascii.length in 1..253 && ascii.split('.').all(label::matches)) { "Неверный домен: $raw" }
        ascii
    }.distinct()

    fun packages(settings: JSONObject): List<String> = entries(settings, "bypassPackages").onEach {
        require(it.length <= 255 && packageName.matches(it)) { "Неверное имя приложения: $it" }
    }.distinct()

    private fun entries(settings: JSONObject, key: String): List<String> {
        val array = settings.optJSONArray(key) ?: return emptyList()
        require(array.length() <= MAX_ENTRIES) { "Слишком много исключений: не больше $MAX_ENTRIES" }
        return (0 until array.length()).map { array.optString(it).trim() }.filter(String::isNotEmpty)
    }
}
