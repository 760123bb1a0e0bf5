/*
 * Stand-in, not the real service: one local HTTPS server that answers for every service name the
 * app calls (the hosts file in stubs/server points them at 127.0.0.1, the trust store makes its
 * certificate trusted). It is started by the tests and by ./start; the routes live in
 * StubRoutes.kt, the sign-in sealing in StubSignIn.kt.
 */
package com.alrivio.vpn.stub

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** One request as the server received it. */
data class Received(
    val method: String,
    val host: String,
    val path: String,
    val query: String,
    val headers: Map<String, String>,
    val body: String,
) {
    fun param(name: String): String? = StubRoutes.params(query)[name]
}

object StubServer {
    const val TEST_USER = "5d0c3f0e-7a51-4c1b-9e57-2f6b8c1d4a90"
    const val TEST_EMAIL = "tester@example.org"
    /** An invite the server knows from the start (64 lower-case hex digits). */
    const val INVITE = "3f6e1a9c0b7d4e2f8a5c6b1d9e0f7a3c2b4d6e8f0a1c3e5b7d9f1a2c4e6b8d0f"
    const val RELEASE_VERSION = "2.0.2.1"
    const val APK_URL = "https://updates.example/download/ExampleVPN-Android-$RELEASE_VERSION.apk"
    val ANNOUNCEMENT_ID: String = "8b4f2c1e-6d3a-4f7b-9c2e-1a5d7e9f3b60"

    /** The APK: a small fixed byte blob. */
    val apk: ByteArray = ByteArray(96 * 1024) { i -> ((i * 31 + (i shr 8) * 7) and 0xff).toByte() }
        .also { "PK\u0003\u0004".toByteArray().copyInto(it) }
    val apkSha256: String = java.security.MessageDigest.getInstance("SHA-256").digest(apk)
        .joinToString("") { "%02x".format(it) }

    /*
     * The state lives in JDK collections kept in the system properties, so the server started by
     * one Robolectric class loader and the API used from another see the same state.
     */
    @Suppress("UNCHECKED_CAST")
    internal val state: ConcurrentHashMap<String, Any> = synchronized(System.getProperties()) {
        System.getProperties().getOrPut("com.alrivio.vpn.stub.state") { ConcurrentHashMap<String, Any>() }
            as ConcurrentHashMap<String, Any>
    }

    @Suppress("UNCHECKED_CAST")
    internal fun <T : Any> shared(key: String, create: () -> T): T = state.getOrPut(key, create) as T
    internal val requests: MutableList<Map<String, String>> get() = shared("requests") { CopyOnWriteArrayList<Map<String, String>>() }
    /** "<status>|<path prefix>" entries used one per matching response. */
    internal val forced: MutableList<String> get() = shared("forced") { CopyOnWriteArrayList<String>() }
    /** refresh token -> "sub|live|used|revoked". */
    internal val refreshTokens: MutableMap<String, String> get() = shared("refresh") { ConcurrentHashMap<String, String>() }
    internal val rejected: MutableSet<String> get() = shared("rejected") { Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>()) }
    /** guest vg_ token -> guest_access_state (active, disabled, removed). */
    internal val guests: MutableMap<String, String> get() = shared("guests") { ConcurrentHashMap<String, String>() }
    internal val invites: MutableSet<String> get() = shared("invites") { Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>()).also { it.add(INVITE) } }
    internal val pushTokens: MutableMap<String, String> get() = shared("push") { ConcurrentHashMap<String, String>() }
    internal val flags: MutableMap<String, String> get() = shared("flags") { ConcurrentHashMap<String, String>() }

    /** Starts the server once per JVM; later calls (any class loader) find it running. */
    @Synchronized
    fun start() {
        if (state["server"] != null) return
        val folder = File(System.getProperty("stub.server", "stubs/server"))
        val keys = KeyStore.getInstance("PKCS12")
        File(folder, "keystore.p12").inputStream().use { keys.load(it, "changeit".toCharArray()) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        managers.init(keys, "changeit".toCharArray())
        val tls = SSLContext.getInstance("TLS")
        tls.init(managers.keyManagers, null, null)
        val server = try {
            HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 64)
        } catch (busy: BindException) {
            // Already serving (started by another class loader of this JVM, or by another run).
            state["server"] = "elsewhere"
            return
        }
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { exchange -> StubRoutes.handle(exchange) }
        server.executor = Executors.newCachedThreadPool { task -> Thread(task, "stub-server").apply { isDaemon = true } }
        server.start()
        state["server"] = server
    }

    /** Every request received so far, oldest first. */
    fun received(): List<Received> = requests.map(::toReceived)

    internal fun toReceived(it: Map<String, String>) = Received(it.getValue("method"), it.getValue("host"), it.getValue("path"),
        it.getValue("query"), it.filterKeys { key -> key.startsWith("h:") }.mapKeys { (key, _) -> key.substring(2) }, it.getValue("body"))

    fun received(host: String, path: String): List<Received> = received().filter { it.host == host && it.path == path }

    /** Forgets received requests and knobs, and returns sessions, guests and invites to the start state. */
    fun reset() {
        listOf("requests", "forced", "refresh", "rejected", "guests", "invites", "push", "flags").forEach { state.remove(it) }
    }

    /** The next [count] responses whose path starts with [pathPrefix] get [status] instead. */
    fun failNext(status: Int, pathPrefix: String = "/", count: Int = 1) {
        repeat(count) { forced.add("$status|$pathPrefix") }
    }

    /** Every refresh token issued so far is revoked. */
    fun revokeRefreshTokens() {
        refreshTokens.replaceAll { _, value -> value.substringBefore('|') + "|revoked" }
    }

    /** The server answers 401 for this access token from now on, although it has not expired. */
    fun rejectToken(token: String) {
        rejected.add(token)
    }

    /** Lifetime in seconds of the access tokens minted from now on (default one hour). */
    fun tokenLifetime(seconds: Long) {
        flags["lifetime"] = seconds.toString()
    }

    /** The next APK download response stops halfway through its range. */
    fun cutApkOnce() {
        flags["cutApk"] = "1"
    }

    /** The update metadata points at a source the app must not trust. */
    fun serveUntrustedRelease(untrusted: Boolean = true) {
        if (untrusted) flags["untrusted"] = "1" else flags.remove("untrusted")
    }

    /** The profile reports the account as not linked until the app calls skip-link. */
    fun unlinkProfile() {
        flags["unlinked"] = "1"
    }

    /** The device heartbeat and profile answer device_allowed = false. */
    fun denyDevice(denied: Boolean = true) {
        if (denied) flags["denied"] = "1" else flags.remove("denied")
    }

    /** Sets the guest_access_state of a guest token (active, disabled, removed). */
    fun guestState(token: String, state: String) {
        guests[token] = state
    }

    fun guestTokens(): Map<String, String> = HashMap(guests)

    fun pushTokens(): Map<String, String> = HashMap(pushTokens)

    /** Mints an access token (JWT) and a refresh token for [sub], as after a sign-in. */
    fun mintSession(sub: String = TEST_USER): Pair<String, String> {
        val lifetime = flags["lifetime"]?.toLong() ?: 3600L
        val access = StubJwt.sign(sub, System.currentTimeMillis() / 1000 + lifetime)
        val refresh = UUID.randomUUID().toString().replace("-", "")
        refreshTokens[refresh] = "$sub|live"
        return access to refresh
    }
}
