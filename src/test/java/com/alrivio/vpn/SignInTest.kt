/*
 * Covers sign-in and session handling from the bridge down to the helpers. It tests browser
 * callbacks through startAuthServer, a loopback AuthCallbackServer, native VK and Yandex flows,
 * owner-session refresh and revocation, guest invites and scans, push registration, and the crypto
 * and HTTP parsing used by the browser flow. Each test resets StubServer and starts the harness,
 * and the loopback server is stopped afterwards. event records the message count before acting, so
 * an awaited event comes from that action. The last tests call AndroidSessionStore and the refresh
 * and guest policies directly, with fixed HTTP statuses and bodies.
 */
package com.alrivio.vpn

import android.Manifest
import android.net.Uri
import com.alrivio.vpn.stub.StubJwt
import com.alrivio.vpn.stub.StubSeal
import com.alrivio.vpn.stub.StubServer
import com.alrivio.vpn.stub.StubServer.TEST_USER
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.security.GeneralSecurityException
import java.util.Base64
import javax.crypto.AEADBadTagException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * A fresh harness per test instance. app below is a getter for the current Robolectric
     * application.
     */
    private val h = AppHarness()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun up() { StubServer.reset(); h.start() }

    /**
     * Stops the loopback server after every test, so one started in a test does not outlive it.
     */
    @After fun down() = AuthCallbackServer.stop()

    private fun call(method: String, args: String = "[]") = h.request(method, args).obj()

    /**
     * The count is taken before act runs, so an older event of the same type cannot satisfy
     * awaitEvent.
     */
    private fun event(type: String, act: () -> Unit): JSONObject {
        val since = h.messages().size
        act()
        return h.awaitEvent(type, since).obj()
    }

    /**
     * The number of cabinet requests StubServer recorded with the given action.
     */
    private fun actions(name: String) =
        StubServer.received("cabinet-service.example", "/api/cabinet-api").count { it.param("action") == name }

    @Test fun browserSignIn() {
        // An unsupported provider fails a require check, and the default message is passed
        // through.
        assertEquals("Failed requirement.", call("startAuthServer", """["mail"]""").getString("error"))
        val url = call("startAuthServer", """["yandex"]""").getString("callbackUrl")
        assertEquals("yandex", Uri.parse(url).getQueryParameter("provider"))
        // The 64-hex state is percent-encoded inside the callback URL. Replacing it with zeros
        // must give the expired-sign-in error.
        val tampered = url.replace(Regex("state%3D[0-9a-f]{64}"), "state%3D" + "0".repeat(64))
        assertEquals("Время входа истекло. Начните вход заново.",
            event("auth-error") { h.browse(tampered) }.getString("error"))
        val done = event("auth-success") { h.browse(url) }
        assertEquals("yandex", done.getString("provider"))
        // The token in the success event is the accessToken written to the session store.
        assertEquals(AndroidSessionStore.read(app)!!.getString("accessToken"), done.getString("token"))
        val next = call("startAuthServer", """["vk"]""").getString("callbackUrl")
        // After cancelAuthServer, the URL issued just before it gives the start-again error.
        assertTrue(call("cancelAuthServer").getBoolean("ok"))
        assertEquals("Начните вход заново в приложении",
            event("auth-error") { h.browse(next) }.getString("error"))
    }

    /**
     * A bare POST that returns the HTTP status, used to hit the loopback server without the
     * harness.
     */
    private fun post(url: String, body: String): Int = (URL(url).openConnection() as HttpURLConnection).run {
        requestMethod = "POST"
        doOutput = true
        outputStream.use { it.write(body.toByteArray()) }
        responseCode
    }

    @Test fun loopbackSignIn() {
        val token = StubServer.mintSession().first
        var signed: String? = null
        val url = AuthCallbackServer.start(app, "vk", { signed = it }, {})
        assertTrue(url, url.matches(Regex("http://127\\.0\\.0\\.1:\\d+/auth/callback\\?state=[0-9a-f]{64}")))
        // Without the state query the POST gets 403, and with it 200, after which the success
        // callback receives the token.
        assertEquals(403, post(url.substringBefore('?'), """{"token":"$token"}"""))
        assertEquals(200, post(url, """{"token":"$token"}"""))
        assertTrue(h.waitUntil { signed == token })
        val port = URL(url).port
        // After a successful callback the server closes its socket, so connecting to the port
        // eventually fails.
        assertTrue(h.waitUntil { runCatching { Socket("127.0.0.1", port).close() }.isFailure })
        assertEquals("vk", AndroidSessionStore.read(app)!!.getString("provider"))
    }

    @Test fun nativeSignIn() {
        assertTrue(call("startNativeVk").getBoolean("available"))
        assertEquals("vk", event("auth-success") { assertTrue(h.vk("code-1", "device-1")) }.getString("provider"))
        assertTrue(call("startNativeYandex").getBoolean("available"))
        // An invalid Yandex result produces an auth-error that is also marked cancelled.
        val failed = event("auth-error") { assertTrue(h.yandex("invalid")) }
        assertEquals("Не удалось войти через Яндекс ID.", failed.getString("error"))
        assertTrue(failed.getBoolean("cancelled"))
    }

    @Test fun ownerSession() {
        val token = h.signIn()
        val stored = call("getStoredOwnerSession")
        assertTrue(stored.getBoolean("hasSession"))
        assertEquals(token, stored.getString("token"))
        assertEquals("yandex", stored.getString("provider"))
        // Rejecting the current token must produce a different one with one call to the token
        // endpoint.
        val fresh = call("getOwnerSession", """[{"rejectedToken":"$token"}]""").getString("token")
        assertNotEquals(token, fresh)
        assertEquals(1, StubServer.received("auth.example", "/auth/v1/token").size)
        // Once refresh tokens are revoked, the next rejection is unauthorized and the stored
        // session is gone.
        StubServer.revokeRefreshTokens()
        val out = call("getOwnerSession", """[{"rejectedToken":"$fresh"}]""")
        assertEquals("Сессия истекла. Войдите заново.", out.getString("error"))
        assertTrue(out.getBoolean("unauthorized"))
        assertFalse(call("getStoredOwnerSession").getBoolean("hasSession"))
        h.signIn()
        assertTrue(call("clearOwnerSession").getBoolean("ok"))
        assertFalse(call("getStoredOwnerSession").getBoolean("hasSession"))
    }

    @Test fun uiSnapshot() {
        h.signIn()
        // A snapshot whose _owner differs from the signed-in user is not stored. One with the
        // right owner comes back unchanged, with exactly its two keys.
        call("cacheUiSnapshot", """[{"_owner":"someone-else","x":2}]""")
        assertTrue(call("getUiSnapshot").isNull("snapshot"))
        call("cacheUiSnapshot", """[{"_owner":"$TEST_USER","x":1}]""")
        val snapshot = call("getUiSnapshot").getJSONObject("snapshot")
        assertEquals(TEST_USER, snapshot.getString("_owner"))
        assertEquals(1, snapshot.getInt("x"))
        assertEquals(2, snapshot.length())
    }

    @Test fun guests() {
        for (action in listOf("preview", "accept")) {
            // Before sign-in, both invite actions return ok false with an empty error, no
            // device-invite request is sent, and no pending guest is stored.
            assertEquals("""{"ok":false,"error":""}""", h.request("guestInvite", """["$action","${StubServer.INVITE}"]""").json)
        }
        assertTrue(StubServer.received("vpn-service.example", "/api/device-invite").isEmpty())
        assertNull(runBlocking { AndroidSessionStore.pendingGuest(app) })
        assertEquals(StubServer.INVITE,
            event("invite-open") { h.openDeepLink("vihtvpn://join?invite=${StubServer.INVITE}") }.getString("invite"))
        // The scan result echoes the content and purpose. Acknowledging it by id clears the
        // pending scan.
        assertTrue(call("scanInvite", """[{"purpose":"guest"}]""").getBoolean("started"))
        val link = "https://service.example/join#${StubServer.INVITE}"
        val scanned = event("guest-scan-result") { assertTrue(h.scan(link)) }
        assertEquals(link, scanned.getString("content"))
        assertEquals("guest", scanned.getString("purpose"))
        assertTrue(call("ackScanResult", """["${scanned.getString("id")}"]""").getBoolean("ok"))
        assertNull(runBlocking { AndroidSessionStore.pendingScan(app) })
        val png = call("inviteQr", """["$link"]""").getString("dataUrl")
        assertTrue(png.startsWith("data:image/png;base64,"))
        // The decoded data URL begins with byte 0x89, the first byte of the PNG signature.
        assertEquals(0x89.toByte(), android.util.Base64.decode(png.substringAfter(','), 0)[0])
        assertEquals("Некорректная ссылка приглашения",
            call("inviteQr", """["${"https://service.example/join#".padEnd(150, 'a')}"]""").getString("error"))
    }

    @Test fun pushAfterSignIn() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val (access, refresh) = StubServer.mintSession()
        // The session is accepted directly rather than through the bridge. The notification
        // permission is granted first, so push binding can be stored.
        runBlocking { AndroidSessionStore.accept(app, access, refresh, "yandex") }
        assertTrue(h.waitUntil { app.getSharedPreferences("viht_push", 0).contains("binding") })
        FirebasePush.sync(app)
        // A second sync within one second must not register again: exactly one push-register, with
        // a 64-character token for the user.
        assertFalse(h.waitUntil(1_000) { actions("push-register") > 1 })
        assertEquals(1, actions("push-register"))
        assertEquals(64, StubServer.pushTokens().getValue(TEST_USER).length)
        // Clearing the session sends one push-unregister and leaves the stub with no push tokens.
        assertTrue(call("clearOwnerSession").getBoolean("ok"))
        assertEquals(1, actions("push-unregister"))
        assertTrue(StubServer.pushTokens().isEmpty())
    }

    @Test fun cryptoBindsState() {
        val keys = BrowserAuthCrypto.generate()
        // The stub seals "{}" for the URL-safe base64 public key under state s1, and the parts are
        // decoded back to bytes.
        val sealed = StubSeal.seal(Base64.getUrlEncoder().withoutPadding().encodeToString(keys.public.encoded), "s1", "{}")
            .mapValues { Base64.getUrlDecoder().decode(it.value) }
        fun open(state: String, iv: ByteArray = sealed.getValue("iv"), key: ByteArray = keys.private.encoded) =
            BrowserAuthCrypto.decrypt(key, sealed.getValue("key"), iv, sealed.getValue("payload"), state)
        assertEquals("{}", open("s1"))
        // A different state fails the tag check. An 11-byte IV is refused with
        // IllegalArgumentException, and a different private key fails with
        // GeneralSecurityException.
        assertThrows(AEADBadTagException::class.java) { open("s2") }
        assertThrows(IllegalArgumentException::class.java) { open("s1", ByteArray(11)) }
        assertThrows(GeneralSecurityException::class.java) { open("s1", key = BrowserAuthCrypto.generate().private.encoded) }
    }

    @Test fun loopbackProtocol() {
        fun read(text: String) = LocalAuthProtocol.read(text.byteInputStream(Charsets.ISO_8859_1))
        fun refused(text: String) = assertThrows(IOException::class.java) { read(text) }.message
        // Header names are lowercased, the path is kept raw, and the body stops at Content-Length,
        // so the trailing text is not read.
        val request = read("POST /auth/callback?x=1&state=ab%63 HTTP/1.1\r\nContent-TYPE: a/b\r\nContent-Length: 2\r\n\r\n{}tail")
        assertEquals(LocalAuthProtocol.Request("POST", "/auth/callback?x=1&state=ab%63",
            mapOf("content-type" to "a/b", "content-length" to "2"), "{}"), request)
        // The state query is percent-decoded, so ab%63 matches abc. Another path or a missing
        // state fails.
        assertTrue(LocalAuthProtocol.authorized(request, "abc"))
        assertFalse(LocalAuthProtocol.authorized(request, "abd"))
        assertFalse(LocalAuthProtocol.authorized(request.copy(path = "/other?state=abc"), "abc"))
        assertFalse(LocalAuthProtocol.authorized(request.copy(path = "/auth/callback"), "abc"))
        // Limits: Content-Length 65537 is too large, an 8200-character header is too large, a body
        // shorter than declared is cut off, and a request line without a version is invalid.
        assertEquals("Тело запроса слишком большое", refused("POST / HTTP/1.1\r\nContent-Length: 65537\r\n\r\n"))
        assertEquals("Заголовки слишком большие", refused("GET / HTTP/1.1\r\nX: ${"a".repeat(8200)}\r\n\r\n"))
        assertEquals("Запрос оборван", refused("POST / HTTP/1.1\r\nContent-Length: 5\r\n\r\nab"))
        assertEquals("Неверный запрос", refused("GET /x\r\n\r\n"))
    }

    @Test fun tokenBranches() {
        runBlocking {
            fun store(token: String, refresh: String? = null) = AndroidSessionStore.write(app,
                JSONObject().put("accessToken", token).put("refreshToken", refresh).put("ownerId", TEST_USER))
            suspend fun failure(rejected: String = "") =
                runCatching { AndroidSessionStore.getToken(app, rejected) }.exceptionOrNull() as SessionFailure
            suspend fun assertFailure(message: String, unauthorized: Boolean, rejected: String = "") =
                failure(rejected).let { assertEquals(message, it.message); assertEquals(unauthorized, it.unauthorized) }
            // With no stored session, getToken fails as unauthorized.
            assertFailure("Войдите в аккаунт", true)
            val guest = "vg_" + "a".repeat(64)
            // A guest-prefixed token is returned as stored. Rejecting it gives a failure that
            // keeps the session and is not unauthorized.
            store(guest)
            assertEquals(guest, AndroidSessionStore.getToken(app))
            assertFailure("Гостевой доступ временно не подтверждён. Данные входа сохранены; повторите проверку.", false, guest)
            val live = StubJwt.sign(TEST_USER, System.currentTimeMillis() / 1000 + 3600)
            // A live JWT with no refresh token is returned. Rejecting it, or storing one that
            // expired 10 seconds ago, gives the unauthorized session-expired failure.
            store(live)
            assertEquals(live, AndroidSessionStore.getToken(app))
            assertFailure("Сессия истекла. Войдите заново.", true, live)
            store(StubJwt.sign(TEST_USER, System.currentTimeMillis() / 1000 - 10))
            assertFailure("Сессия истекла. Войдите заново.", true)
            val (access, refresh) = StubServer.mintSession()
            store(access, refresh)
            // A 400 from the token endpoint on refresh is treated as temporary. The failure is not
            // unauthorized, and the stored refresh token is kept.
            StubServer.failNext(400, "/auth/v1/token")
            assertFailure("Сервис входа временно не подтвердил сессию. Данные входа сохранены; повторите попытку.", false, access)
            assertEquals(refresh, AndroidSessionStore.read(app)!!.getString("refreshToken"))
        }
    }

    @Test fun refreshRevokedCodes() {
        // Revoked means status 400 or 401 with a revoking code. A non-empty error_code is used
        // first, and an empty one falls back to code. A 500 or a body that is not JSON is never
        // revoked.
        val cases = listOf(
            400 to """{"error_code":"refresh_token_revoked"}""" to true,
            401 to """{"code":"session_not_found"}""" to true,
            400 to """{"error_code":"","code":"user_banned"}""" to true,
            400 to """{"error_code":"bad_jwt","code":"session_expired"}""" to false,
            500 to """{"error_code":"refresh_token_revoked"}""" to false,
            400 to "not json" to false,
        )
        for ((input, revoked) in cases) assertEquals(input.toString(), revoked, SessionRefreshPolicy.revoked(input.first, input.second))
    }

    @Test fun guestStates() {
        // On 200 the state comes from profile, or else from the top level, but removed gives an
        // empty result. On 410 or 403 it counts only when the error_code matches the state. Other
        // statuses and text that is not JSON give an empty state.
        val cases = listOf(
            200 to """{"profile":{"guest_access_state":"active"}}""" to "active",
            200 to """{"guest_access_state":"disabled"}""" to "disabled",
            200 to """{"profile":{},"guest_access_state":"active"}""" to "active",
            200 to """{"guest_access_state":"removed"}""" to "",
            410 to """{"guest_access_state":"removed","error_code":"guest_removed"}""" to "removed",
            403 to """{"guest_access_state":"mismatch","error_code":"guest_mismatch"}""" to "mismatch",
            403 to """{"guest_access_state":"disabled","error_code":"guest_removed"}""" to "",
            500 to """{"guest_access_state":"disabled","error_code":"guest_disabled"}""" to "",
            401 to "not json" to "",
        )
        for ((input, state) in cases) assertEquals(input.toString(), state, GuestSessionPolicy.state(input.first, input.second))
    }
}
