/*
 * Stand-in, not the real service: the routes of the stub HTTPS server, chosen by the Host header.
 * Each answers what the app's callers read, with the state kept by StubServer.
 */
package com.alrivio.vpn.stub

import com.sun.net.httpserver.HttpExchange
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8",
                     val headers: Map<String, String> = emptyMap())

internal object StubRoutes {
    const val SUBSCRIPTION_LINK = "https://service.example/sub/5f3a9c7e1b2d4f60"
    private val readActions = setOf("profile", "profile-summary", "active-devices", "payments", "app-tariffs", "app-announcements", "ios-requests")
    private val guestActions = setOf("profile", "profile-summary", "app-announcements", "guest-leave")

    fun params(query: String): Map<String, String> = query.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    fun handle(exchange: HttpExchange) {
        try {
            val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val record = HashMap<String, String>()
            record["method"] = exchange.requestMethod; record["host"] = host
            record["path"] = exchange.requestURI.rawPath; record["query"] = exchange.requestURI.rawQuery.orEmpty()
            record["body"] = body
            exchange.requestHeaders.forEach { (name, values) -> record["h:" + name.lowercase()] = values.joinToString(",") }
            StubServer.requests.add(record)
            val request = StubServer.toReceived(record)
            // Stub-only test knob set by StubServer.failNext: the first queued "<status>|<prefix>"
            // entry whose prefix starts this path is consumed, and its status is answered in place
            // of any route. If remove() returns false, another request thread took the entry
            // first, and this request goes to the normal routes.
            val forced = StubServer.forced.firstOrNull { request.path.startsWith(it.substringAfter('|')) }
            if (forced != null && StubServer.forced.remove(forced)) {
                val status = forced.substringBefore('|').toInt()
                return send(exchange, json(status, JSONObject().put("ok", false).put("error", "Stub: forced HTTP $status")))
            }
            if (host == "updates.example" && request.path == "/download/ExampleVPN-Android-${StubServer.RELEASE_VERSION}.apk") {
                return apk(exchange, request)
            }
            send(exchange, when (host) {
                "auth.example" -> auth(request)
                "login-site.example" -> loginSite(request)
                "cabinet-service.example" -> cabinet(request)
                "service.example" -> service(request)
                "vpn-service.example" -> vpnService(request)
                "updates.example" -> updates(request)
                "pay.platega.example" -> billing(request)
                else -> notFound()
            })
        } catch (failure: Exception) {
            runCatching { send(exchange, json(500, JSONObject().put("ok", false).put("error", "Stub: ${failure.message}"))) }
        } finally {
            runCatching { exchange.close() }
        }
    }

    private fun send(exchange: HttpExchange, reply: Reply) {
        exchange.responseHeaders.set("Content-Type", reply.type)
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.write(reply.body)
    }

    private fun json(status: Int, value: Any): Reply = Reply(status, value.toString().toByteArray())
    private fun ok(value: JSONObject = JSONObject()): Reply = json(200, value.put("ok", true))
    private fun fail(status: Int, message: String): Reply = json(status, JSONObject().put("ok", false).put("error", message))
    private fun notFound(): Reply = fail(404, "Not found")
    private fun bearer(request: Received): String = request.headers["authorization"].orEmpty().removePrefix("Bearer ").trim()
    private fun iso(daysFromNow: Long): String = Instant.now().plusSeconds(daysFromNow * 86_400).toString()
    private fun hex(bytes: Int): String = ByteArray(bytes).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun session(sub: String = StubServer.TEST_USER): JSONObject {
        val (access, refresh) = StubServer.mintSession(sub)
        return JSONObject().put("access_token", access).put("refresh_token", refresh).put("token_type", "bearer")
            .put("expires_in", 3600).put("user", JSONObject().put("id", sub).put("email", StubServer.TEST_EMAIL))
    }

    // auth.example: the hosted session service and the native sign-in stand-ins.
    private fun auth(request: Received): Reply = when {
        request.method == "GET" && request.path == "/auth/v1/user" -> {
            val sub = StubJwt.subject(bearer(request))
            if (sub == null) json(401, JSONObject().put("code", 401).put("error_code", "bad_jwt").put("msg", "invalid JWT"))
            else json(200, JSONObject().put("id", sub).put("email", StubServer.TEST_EMAIL).put("aud", "authenticated"))
        }
        request.method == "POST" && request.path == "/auth/v1/token" && request.param("grant_type") == "refresh_token" -> {
            val refresh = runCatching { JSONObject(request.body).getString("refresh_token") }.getOrDefault("")
            val entry = StubServer.refreshTokens[refresh]
            val code = when (entry?.substringAfter('|')) {
                null -> "refresh_token_not_found"
                "used" -> "refresh_token_already_used"
                "revoked" -> "refresh_token_revoked"
                else -> null
            }
            if (code != null) json(400, JSONObject().put("code", 400).put("error_code", code).put("msg", "Invalid Refresh Token"))
            else {
                StubServer.refreshTokens[refresh] = entry!!.substringBefore('|') + "|used"
                json(200, session(entry.substringBefore('|')))
            }
        }
        request.method == "POST" && request.path == "/api/yandex-android-session" -> {
            val token = request.headers["authorization"].orEmpty().removePrefix("OAuth ").trim()
            if (token.isBlank() || token == "invalid") fail(401, "Яндекс ID не подтвердил вход") else json(200, session())
        }
        request.method == "POST" && request.path == "/api/vk-android-session" -> {
            val body = runCatching { JSONObject(request.body) }.getOrDefault(JSONObject())
            val fields = listOf("code", "deviceId", "verifier", "state").map { body.optString(it) }
            if (fields.any { it.isBlank() }) fail(400, "Не хватает данных VK ID")
            else if (fields[0] == "invalid") fail(401, "VK ID не подтвердил вход") else json(200, session())
        }
        else -> notFound()
    }

    // login-site.example: the stand-in login page seals a fresh session to the app's key.
    private fun loginSite(request: Received): Reply {
        if (request.method != "GET" || request.path != "/authorize") return notFound()
        val callback = request.param("callback") ?: return fail(400, "Нет адреса возврата")
        val target = URI(callback)
        val back = params(target.rawQuery.orEmpty())
        val state = back["state"]; val key = back["pk"]
        if (target.scheme != "vihtvpn" || target.host != "auth" || state == null || key == null) return fail(400, "Неверный адрес возврата")
        val issued = session()
        val sealed = runCatching { StubSeal.seal(key, state, JSONObject().put("token", issued.getString("access_token"))
            .put("refresh_token", issued.getString("refresh_token")).toString()) }.getOrNull() ?: return fail(400, "Неверный ключ приложения")
        val location = "vihtvpn://auth/callback?state=" + URLEncoder.encode(state, "UTF-8") +
            sealed.entries.joinToString("") { (name, value) -> "&$name=$value" }
        return Reply(302, ByteArray(0), "text/plain; charset=utf-8", mapOf("Location" to location))
    }

    private fun profile(sub: String?, guestState: String?): JSONObject {
        val profile = JSONObject().put("status", "active").put("display_status", "active")
            .put("subscription_active", true).put("subscription_days_left", 30).put("expires_at", iso(30))
            .put("device_allowed", StubServer.flags["denied"] == null)
        return if (guestState != null) profile.put("guest_access_state", guestState).put("role", "guest")
        else profile.put("id", sub).put("email", StubServer.TEST_EMAIL).put("role", "owner")
            .put("subscription_link", SUBSCRIPTION_LINK)
    }

    private fun announcements(): JSONArray = JSONArray().put(JSONObject().put("id", StubServer.ANNOUNCEMENT_ID)
        .put("title", "Новые серверы").put("body", "Добавлены серверы в Нидерландах и Германии.")
        .put("created_at", "2025-01-15T09:00:00Z").put("published_at", "2025-01-15T09:00:00Z"))

    // cabinet-service.example: the account cabinet, for an owner JWT or a guest vg_ token.
    private fun cabinet(request: Received): Reply {
        if (request.path != "/api/cabinet-api") return notFound()
        val action = request.param("action").orEmpty()
        val token = bearer(request)
        // In this stub a vg_ token not found in StubServer.guests counts as removed, so it gets
        // 410 below rather than the 401 that an unreadable owner JWT gets.
        val guestState = if (token.startsWith("vg_")) StubServer.guests[token] ?: "removed" else null
        val sub = if (guestState == null) StubJwt.subject(token) ?: return json(401,
            JSONObject().put("ok", false).put("error", "Unauthorized").put("code", "invalid_jwt")) else null
        if (guestState != null && guestState != "active") return json(if (guestState == "removed") 410 else 403,
            JSONObject().put("ok", false).put("error", "Гостевой доступ отключён владельцем")
                .put("error_code", "guest_$guestState").put("guest_access_state", guestState))
        if (guestState != null && action !in guestActions) return fail(403, "Недоступно в гостевом режиме")
        if (action == "skip-link" && request.method == "POST") { StubServer.flags.remove("unlinked"); return ok() }
        if ((action in readActions) != (request.method == "GET")) return fail(405, "Недопустимый метод")
        val body = runCatching { JSONObject(request.body) }.getOrDefault(JSONObject())
        return when (action) {
            "profile", "profile-summary" -> ok(JSONObject().put("linked", StubServer.flags["unlinked"] == null)
                .put("profile", profile(sub, guestState)).put("device_allowed", StubServer.flags["denied"] == null))
            "active-devices" -> ok(JSONObject().put("devices", JSONArray().put(JSONObject()
                .put("hwid", request.headers["x-hwid"]).put("model", request.headers["x-device-model"]).put("current", true))))
            "payments" -> ok(JSONObject().put("payments", JSONArray()))
            "app-tariffs" -> ok(JSONObject().put("tariffs", JSONArray()
                .put(JSONObject().put("id", "month").put("kind", "subscription").put("days", 30).put("price", 199))
                .put(JSONObject().put("id", "year").put("kind", "subscription").put("days", 365).put("price", 1990))))
            "app-announcements" -> ok(JSONObject().put("announcements", announcements()))
            "ios-requests" -> ok(JSONObject().put("requests", JSONArray()))
            "device-heartbeat" -> ok(JSONObject().put("device_allowed", StubServer.flags["denied"] == null))
            "create-invite" -> {
                // The reply carries a one-day expires_at, but this stub never expires or removes
                // an invite: the device-invite route only checks that the code is in the set, so
                // the fixed INVITE and any created code stay valid until StubServer.reset.
                val code = hex(32)
                StubServer.invites.add(code)
                ok(JSONObject().put("invite", code).put("link", "https://service.example/join#$code")
                    .put("app_link", "vihtvpn://join?invite=$code").put("expires_at", iso(1)))
            }
            "guest-leave" -> { StubServer.guests.remove(token); ok() }
            "app-checkout" -> {
                val id = UUID.randomUUID().toString()
                ok(JSONObject().put("payment_id", id).put("payment_url", "https://pay.platega.example/payment/$id"))
            }
            "app-payment-status" -> ok(JSONObject().put("status", "pending").put("paid", false))
            "push-register" -> {
                val fcm = body.optString("fcm_token")
                if (fcm.isBlank()) fail(400, "Нет токена уведомлений") else { StubServer.pushTokens[sub!!] = fcm; ok() }
            }
            "push-unregister" -> { StubServer.pushTokens.remove(sub); ok() }
            "device-action", "reset-keys", "pair-preview", "pair-approve", "ios-create", "ios-approve", "ios-reject", "ios-cancel" -> ok()
            else -> fail(400, "Неизвестное действие")
        }
    }

    private fun servers(): JSONArray = JSONArray().apply {
        listOf(Triple("nl-1", "Нидерланды", "NL"), Triple("de-1", "Германия", "DE")).forEach { (id, name, country) ->
            val uuid = UUID.nameUUIDFromBytes(id.toByteArray())
            put(JSONObject().put("id", id).put("name", name).put("country", country).put("vless_uri",
                "vless://$uuid@vpn-service.example:443?security=tls&sni=vpn-service.example&type=tcp&encryption=none#$country-$id"))
        }
    }

    // service.example: subscription servers for a link, the guest's config and a ping.
    private fun service(request: Received): Reply = when {
        request.method == "GET" && request.path == "/api/subscription-link" -> {
            val link = request.param("token").orEmpty()
            if (link != SUBSCRIPTION_LINK && link != SUBSCRIPTION_LINK.substringAfterLast('/')) fail(404, "Подписка не найдена")
            else ok(JSONObject().put("expires_at", iso(30)).put("servers", servers()))
        }
        request.method == "GET" && request.path == "/api/cabinet-api" && request.param("action") == "guest-config" -> {
            val state = StubServer.guests[bearer(request)]
            when (state) {
                null -> json(410, JSONObject().put("ok", false).put("error", "Гостевой доступ удалён")
                    .put("error_code", "guest_removed").put("guest_access_state", "removed"))
                "active" -> ok(JSONObject().put("guest_access_state", "active").put("expires_at", iso(30)).put("servers", servers()))
                else -> json(403, JSONObject().put("ok", false).put("error", "Гостевой доступ отключён владельцем")
                    .put("error_code", "guest_$state").put("guest_access_state", state))
            }
        }
        // The connection check's probe.
        request.method == "GET" && request.path == "/api/ping" -> ok(JSONObject())
        else -> notFound()
    }

    // vpn-service.example: device invites (a guest session for the app's vg_ token) and payment telemetry.
    private fun vpnService(request: Received): Reply = when {
        request.method == "POST" && request.path == "/api/device-invite" -> {
            val body = runCatching { JSONObject(request.body) }.getOrDefault(JSONObject())
            val invite = body.optString("invite")
            val guestToken = body.optString("guest_token")
            when {
                invite !in StubServer.invites -> fail(404, "Приглашение не найдено или истекло")
                body.optString("action") == "preview" -> ok(JSONObject().put("valid", true)
                    .put("owner", JSONObject().put("name", "Владелец подписки")).put("expires_at", iso(1)))
                body.optString("action") != "accept" -> fail(400, "Неизвестное действие")
                !Regex("vg_[a-f0-9]{64}").matches(guestToken) -> fail(400, "Нет гостевого ключа")
                else -> { StubServer.guests[guestToken] = "active"; ok(JSONObject().put("accepted", true).put("guest_access_state", "active")) }
            }
        }
        request.method == "POST" && request.path == "/api/platega/telemetry" ->
            if (StubJwt.subject(bearer(request)) == null) fail(401, "Unauthorized") else json(202, JSONObject().put("ok", true))
        else -> notFound()
    }

    // updates.example: release metadata; the APK itself is served by apk().
    private fun updates(request: Received): Reply {
        if (request.method != "GET" || request.path != "/android/latest.json") return notFound()
        val url = if (StubServer.flags["untrusted"] != null) "https://mirror.example.net/ExampleVPN-Android-${StubServer.RELEASE_VERSION}.apk"
        else StubServer.APK_URL
        return json(200, JSONObject().put("version", StubServer.RELEASE_VERSION).put("url", url)
            .put("page", "https://updates.example/releases/${StubServer.RELEASE_VERSION}")
            .put("notes", "Быстрее подключение\nИсправления ошибок").put("sha256", StubServer.apkSha256)
            .put("size", StubServer.apk.size))
    }

    private fun apk(exchange: HttpExchange, request: Received) {
        val size = StubServer.apk.size.toLong()
        val range = Regex("""bytes=(\d+)-(\d*)""").matchEntire(request.headers["range"].orEmpty().trim())
        val start = range?.groupValues?.get(1)?.toLong() ?: 0L
        val end = minOf(size - 1, range?.groupValues?.get(2)?.takeIf { it.isNotEmpty() }?.toLong() ?: (size - 1))
        exchange.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
        exchange.responseHeaders.set("Accept-Ranges", "bytes")
        if (start >= size || end < start) {
            exchange.responseHeaders.set("Content-Range", "bytes */$size")
            exchange.sendResponseHeaders(416, -1)
            return
        }
        if (range != null) exchange.responseHeaders.set("Content-Range", "bytes $start-$end/$size")
        val length = end - start + 1
        exchange.sendResponseHeaders(if (range != null) 206 else 200, length)
        // A cut transfer sends half the range, then drops the connection.
        val cut = StubServer.flags.remove("cutApk") != null
        // The cutApk knob is consumed by one download. The headers already declared the full range
        // length, so the client gets a short body when handle() closes the exchange.
        val sent = if (cut) length / 2 else length
        exchange.responseBody.write(StubServer.apk, start.toInt(), sent.toInt())
        exchange.responseBody.flush()
    }

    // pay.platega.example: the stand-in payment page; nothing is ever paid.
    private fun billing(request: Received): Reply {
        val id = Regex("/payment/([A-Za-z0-9-]+)(/status)?").matchEntire(request.path) ?: return notFound()
        if (id.groupValues[2].isNotEmpty()) return json(200, JSONObject().put("id", id.groupValues[1]).put("status", "pending").put("paid", false))
        return Reply(200, ("<!doctype html><html><head><meta charset=\"utf-8\"><title>Оплата</title></head><body>" +
            "<h1>Оплата не выполнена</h1><p id=\"status\">unpaid</p><p>Заглушка платёжной страницы.</p></body></html>").toByteArray(),
            "text/html; charset=utf-8")
    }
}
