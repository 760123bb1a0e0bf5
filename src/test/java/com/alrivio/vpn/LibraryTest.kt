/*
 * Tests stand-alone policies and helpers by calling them directly, using Robolectric only for the
 * application context, the package manager and string resources. Most helpers take their clock,
 * lookups or I/O as lambdas, so the tests step a fake now value and record each call, then compare
 * the exact sequence of values. Covered are location and Wi-Fi automation decisions, installed-app
 * listing and a uid cache, payment-link checks, link parser errors, the sing-box config builder,
 * tunnel startup polling, request retry limits, and subscription and device-access rules.
 */
package com.alrivio.vpn

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.alrivio.vpn.AutomationVpnAction.*
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * A getter, so each use reads the current Robolectric application.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * A fixed valid UUID, used to build VLESS links that pass the UUID check.
     */
    private val uuid = "6f1d2c3b-4a5e-4f60-8a7b-9c0d1e2f3a4b"

    @Test fun abroadAndAutomation() {
        // The two values are trimmed and compared without case, so " ru " with RU counts as HOME.
        // A mismatch gives ABROAD. A null, a three-letter code or a non-Latin code gives UNKNOWN.
        assertEquals("HOME ABROAD UNKNOWN UNKNOWN UNKNOWN", listOf(" ru " to "RU", "RU" to "gb", null to "RU", "RUS" to "RU",
            "RU" to "Ру").joinToString(" ") { AbroadDetector.determine(it.first, it.second).name })
        // Only "Home" is trusted, and matching is case-sensitive: "home" counts as untrusted and
        // leads to CONNECT. Each copy turns off one flag, which turns the matching result into
        // NONE. Mobile networks give CONNECT only after connectOnMobile is set.
        val s = AutomationSettings(setOf("Home"), true, true, false)
        val policy = AutomationDecisionPolicy
        assertEquals(listOf(DISCONNECT, CONNECT, NONE, NONE, NONE, CONNECT), listOf(policy.wifiAction(s, "Home"),
            policy.wifiAction(s, "home"), policy.wifiAction(s.copy(disconnectOnTrustedWifi = false), "Home"),
            policy.wifiAction(s.copy(connectOnUntrustedWifi = false), "Cafe"),
            policy.mobileAction(s), policy.mobileAction(s.copy(connectOnMobile = true))))
    }

    @Test fun installedAppsAndUidCache() {
        // Three packages whose labels differ only by case or letter, so the sort order of the
        // listing can be checked.
        listOf("org.b" to "beta", "org.a" to "Beta", "org.c" to "alpha").forEach { (name, label) ->
            shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = label }
            })
        }
        val apps = AndroidInstalledApps.list(ctx)
        // Labels are ordered ignoring case (alpha before Beta and beta), and the tie between Beta
        // and beta puts org.a first, although org.b was installed first.
        assertEquals(listOf("org.c alpha", "org.a Beta", "org.b beta"),
            (0 until apps.length()).map { apps.getJSONObject(it).let { app -> "${app["packageName"]} ${app["label"]}" } })
        var now = 0L
        val looked = mutableListOf<Int>()
        // The clock and lookup are lambdas, and every lookup is logged. At time 0, uid 1 is cached
        // after one lookup, but uid 0, whose lookup returns an empty list, is looked up on each
        // call. At time 10, uid 1 is looked up again, and after 2 and 3 only two entries are left,
        // so 2 is a hit and 1 is a miss: [1,0,0,1,2,3,1].
        val cache = UidPackageCache({ now }, { looked += it; if (it == 0) emptyList() else listOf("p$it") }, 10, 2)
        assertEquals(listOf("p1"), cache.packages(1))
        listOf(1, 0, 0).forEach { cache.packages(it) }
        now = 10
        listOf(1, 2, 3, 2, 1).forEach { cache.packages(it) }
        assertEquals(listOf(1, 0, 0, 1, 2, 3, 1), looked)
    }

    @Test fun yooMoneyEntry() {
        val y = "yoomoney.ru/quickpay/confirm"
        // Only https links to that exact host and confirm path on the default port are accepted,
        // with or without a query and with an .xml suffix. http, an extra path segment, user info,
        // a longer host, port 8443 and embedded spaces are rejected.
        assertEquals(listOf(true, true, false, false, false, false, false, false), listOf("https://$y?receiver=1",
            "https://yoomoney.ru:443/quickpay/confirm.xml", "http://$y", "https://$y/x", "https://u@$y", "https://a$y",
            "https://yoomoney.ru:8443/quickpay/confirm", "https://$y pay").map(YooMoneyCheckout::isEntry))
        // A URL that is not an entry link throws IllegalArgumentException with the Russian
        // invalid-link message. The entry link with receiver, sum and label below is expected to
        // throw NumberFormatException.
        assertEquals("Недопустимая платёжная ссылка", assertThrows(IllegalArgumentException::class.java) {
            YooMoneyCheckout.fromSavedUrl("https://yoomoney.ru/") }.message)
        assertThrows(NumberFormatException::class.java) {
            YooMoneyCheckout.fromSavedUrl("https://$y?receiver=4100&sum=199&label=x") }
    }

    @Test fun parserErrors() {
        // Each link must fail with IllegalArgumentException. Int values are string resources
        // resolved through ctx, and String values are compared as they stand against
        // localizedVpnMessage.
        mapOf(
            "ss://x@h:1" to R.string.connection_error_unsupported_protocol,
            "vless://" + "a".repeat(8200) to R.string.connection_error_input_too_large,
            "vless://a\u0007b" to R.string.connection_error_invalid_characters,
            "trojan:p@h:1" to R.string.trojan_error_invalid_scheme,
            "trojan://@h:1" to R.string.trojan_error_missing_password,
            "trojan://p@:1" to R.string.trojan_error_missing_host,
            "trojan://p@h:65536" to R.string.trojan_error_invalid_port,
            "vless://$uuid-1@h:1" to "В ссылке VLESS нет корректного UUID",
            "vless://$uuid@h" to "В ссылке VLESS указан неверный порт",
            "vless://$uuid@h:1?security=reality" to "В ссылке REALITY нет открытого ключа",
            "vless://$uuid@h:1?flow=xtls-rprx-direct" to "Flow «xtls-rprx-direct» не поддерживается",
            "vless://$uuid@h:1?type=kcp" to "Транспорт «kcp» не поддерживается",
            "trojan://p%zz@h" to "Ссылка содержит неверную %-кодировку",
        ).forEach { (link, text) ->
            assertEquals(link, if (text is Int) ctx.getString(text) else text, localizedVpnMessage(assertThrows(IllegalArgumentException::class.java) {
                ConnectionProfileParser.parse(link) }, ctx))
        }
    }

    @Test fun singBoxConfig() {
        // The uppercase UUID and mixed-case host come out lowercased. server_name takes the host,
        // uTLS uses the chrome fingerprint, and the ws transport sends the host parameter as its
        // Host header.
        val vless = ConnectionProfileParser.parse("vless://${uuid.uppercase()}@Srv.Example:8443" +
            "?security=reality&pbk=K&sid=1&flow=xtls-rprx-vision&type=ws&path=/p&host=cdn.example#N")
        // The bypass entry with a wildcard is stored as the lowercase suffix site.ru, as the rule
        // checks below show.
        val config = JSONObject(VihtVpnConfig.build(vless, JSONObject().put("bypassDomains", JSONArray(listOf("*.Site.RU")))))
        assertEquals(JSONObject("""{"tag":"proxy-out","server":"srv.example","server_port":8443,"type":"vless",
            "uuid":"$uuid","flow":"xtls-rprx-vision","tls":{"enabled":true,
            "server_name":"srv.example","utls":{"enabled":true,"fingerprint":"chrome"},"reality":{"enabled":true,
            "public_key":"K","short_id":"1"}},"transport":{"type":"ws","path":"/p","headers":{"Host":"cdn.example"}}}""").toString(),
            config.getJSONArray("outbounds").getJSONObject(0).toString())
        val dns = config.getJSONObject("dns")
        assertEquals("""[{"type":"https","tag":"remote","server":"1.1.1.1","detour":"proxy-out"},{"type":"udp","tag":"bootstrap","server":"77.88.8.8"}]""",
            dns.getJSONArray("servers").toString())
        // Sums up each rule as action, then outbound or else server, then the first domain suffix.
        // An empty action or a missing suffix shows as empty text or null.
        fun rules(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }
            .map { "${it.optString("action")}>${it.optString("outbound", it.optString("server"))}:${it.optJSONArray("domain_suffix")?.opt(0)}" }
        // Every DNS rule sends a domain suffix to the bootstrap server, and the bypass suffix sits
        // between the payment and network suffixes.
        assertEquals(listOf(">bootstrap:yoomoney.ru", ">bootstrap:site.ru", ">bootstrap:ru", ">bootstrap:beeline.ru"), rules(dns.getJSONArray("rules")))
        // The route starts with sniff and hijack-dns, followed by direct rules, one of which has
        // no domain_suffix.
        assertEquals(listOf("sniff>:null", "hijack-dns>:null", "route>direct:yoomoney.ru", "route>direct:beeline.ru",
            "route>direct:null", "route>direct:site.ru", "route>direct:ru"), rules(config.getJSONObject("route").getJSONArray("rules")))
        val once = config.toString()
        // Applying PaymentNetworkPolicy to a config that build already produced must leave its
        // text unchanged.
        PaymentNetworkPolicy.apply(config)
        assertEquals(once, config.toString())
    }

    @Test fun tunnelStartupVerifier() {
        // The clock is a fake now value. Sleeping and each probe advance it, and the probe logs
        // the timeout it was given.
        var now = 0L
        val timeouts = mutableListOf<Int>()
        // When every probe fails within the 10_000 budget, the result is false after eight probes
        // with shrinking timeouts.
        assertFalse(TunnelStartupVerifier.awaitReady({ now }, { false }, { now += it },
            { timeouts += it; now += it; false }, 10_000))
        assertEquals(listOf(1666, 1347, 1081, 859, 674, 520, 392, 285), timeouts)
        // Without an explicit budget, a first probe that succeeds receives a 5000 timeout and
        // returns true.
        assertTrue(TunnelStartupVerifier.awaitReady({ 0L }, { false }, {}, { timeouts += it; true }))
        assertEquals(5000, timeouts.last())
        var cancelled = false
        // A probe that reports ready but sets the cancel flag still yields false.
        assertFalse(TunnelStartupVerifier.awaitReady({ 0L }, { cancelled }, {}, { cancelled = true; true }))
    }

    @Test fun serviceRequestPolicy() {
        val sent = mutableListOf<String>()
        // Each run starts its clock at 0, and every attempt advances it by cost. Network a always
        // throws IOException("down"), and each attempt logs network, connect timeout, read timeout
        // and a fourth limit value.
        fun run(method: String, networks: List<String>, cost: Long, readTimeout: Int = 8000) = runCatching {
            var now = 0L
            ServiceRequestPolicy.execute(method, readTimeout, { networks }, { now }) { n: String, c, r, d ->
                now += cost
                sent += "$n $c $r $d"
                if (n == "a") throw IOException("down") else n
            }
        }
        // GET falls over from a to b. POST stops after a fails. Lowercase get with a single
        // network retries a with 1000/1000 once 11_000 is spent. HEAD at 12_000 per attempt never
        // reaches b. A 500 read timeout is sent as 1000 with a limit of 5000.
        assertEquals("b", run("GET", listOf("a", "b"), 0).getOrThrow())
        assertEquals("down", run("POST", listOf("a", "b"), 0).exceptionOrNull()?.message)
        assertEquals("down", run("get", listOf("a"), 11_000).exceptionOrNull()?.message)
        assertEquals("down", run("HEAD", listOf("a", "b"), 12_000).exceptionOrNull()?.message)
        assertEquals("b", run("GET", listOf("b"), 0, 500).getOrThrow())
        assertEquals(listOf("a 4000 8000 12000", "b 4000 8000 12000", "a 4000 8000 12000", "a 4000 8000 12000",
            "a 1000 1000 12000", "a 4000 8000 12000", "b 4000 1000 5000"), sent)
    }

    @Test fun subscriptionAndDeviceAccess() {
        // 1_000_000_000_000 ms is 2001-09-09T01:46:40Z, so the first expires_at is one second
        // later and the second is exactly now.
        val now = 1_000_000_000_000L
        val f = "2030-01-01T00:00:00Z"
        // Expected: a future expiry is active. Expiry exactly at now is not active, even with an
        // active flag. A disabled status wins over a future date. The text "null" falls back to
        // subscription_expires_at. An unparseable date is not saved by trial_ends_at. Zero days
        // left is not active.
        mapOf(
            """{"expires_at":"2001-09-09T01:46:41Z"}""" to true,
            """{"expires_at":"2001-09-09T01:46:40Z","subscription_active":true,"subscription_days_left":3}""" to false,
            """{"display_status":"disabled","expires_at":"$f"}""" to false,
            """{"expires_at":"null","subscription_expires_at":"$f"}""" to true,
            """{"expires_at":"soon","trial_ends_at":"$f"}""" to false,
            """{"subscription_active":true,"subscription_days_left":0}""" to false,
        ).forEach { (profile, active) -> assertEquals(profile, active, SubscriptionPolicy.active(JSONObject(profile), now)) }
        // Any guest state other than active, or device_allowed false either inside data or at the
        // top level, means denied, but only when ok is true, except for the guestAccessState field
        // on a failed reply.
        mapOf(
            """{"ok":false,"guestAccessState":"removed"}""" to true,
            """{"ok":true,"data":{"guest_access_state":"disabled"}}""" to true,
            """{"ok":true,"data":{"profile":{"guest_access_state":"mismatch"}}}""" to true,
            """{"ok":true,"data":{"device_allowed":false}}""" to true,
            """{"ok":true,"device_allowed":false}""" to true,
            """{"ok":false,"data":{"device_allowed":false}}""" to false,
            """{"ok":true,"data":{"guest_access_state":"active"}}""" to false,
        ).forEach { (reply, denied) -> assertEquals(reply, denied, DeviceAccessPolicy.denied(JSONObject(reply))) }
    }
}
