/*
 * Runs a one-shot HTTP listener on the loopback interface that takes a login token posted by a
 * browser page and passes it to AndroidSessionStore. start checks the provider, tears down any
 * earlier listener, makes a random hex state, binds a free port and returns the callback URL
 * carrying that state. An IO coroutine then handles connections one at a time until the listener
 * closes. The fields server, scope and expiry are shared under the object's lock, and comparing
 * server with a captured listener tells each coroutine whether its session is still current.
 */
package com.alrivio.vpn

import android.content.Context
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

object AuthCallbackServer {
    private var server: ServerSocket? = null
    private var scope: CoroutineScope? = null
    private var expiry: Job? = null

    @Synchronized
    fun stop() {
        // cancelPending runs only when a listener existed, so repeated stop calls leave the store
        // alone.
        if (server != null) AndroidSessionStore.cancelPending()
        runCatching { server?.close() }
        server = null
        expiry?.cancel()
        expiry = null
        scope?.cancel()
        scope = null
    }

    @Synchronized
    fun start(
        context: Context,
        provider: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit,
    ): String {
        require(provider in setOf("yandex", "vk")) { "Неподдерживаемый способ входа" }
        stop()
        // 32 random bytes become 64 lowercase hex characters; a byte of 10 turns into "0a".
        val state = ByteArray(32).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        val listener = ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))
        server = listener
        val local = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope = local
        // Set once a token is taken so later requests get 409; the catch block resets it.
        var finished = false
        // Gives up on the login after five minutes without a callback
        expiry = local.launch {
            delay(300_000)
            // Does nothing if this session already finished or another start replaced it.
            if (server === listener) {
                onError("Время входа истекло. Повторите попытку.")
                stop()
            }
        }
        local.launch {
            while (!listener.isClosed) {
                // accept throws once the listener is closed, which ends this coroutine.
                val socket = runCatching { listener.accept() }.getOrNull() ?: return@launch
                socket.use { client ->
                    client.soTimeout = 10_000
                    var origin: String? = null
                    try {
                        val request = LocalAuthProtocol.read(client.getInputStream())
                        origin = request.headers["origin"]
                        when {
                            // The state check comes first, so even preflight requests without the
                            // right state get 403.
                            !LocalAuthProtocol.authorized(request, state) ->
                                reply(client, 403, origin)
                            request.method == "OPTIONS" ->
                                reply(client, 204, origin)
                            finished || server !== listener ->
                                reply(client, 409, origin)
                            else -> {
                                val payload = JSONObject(request.body)
                                finished = true
                                val result = AndroidSessionStore.accept(
                                    context.applicationContext,
                                    payload.getString("token"),
                                    payload.optString("refresh_token").takeIf { it.isNotBlank() && it != "null" },
                                    provider,
                                )
                                // Checked again because stop or a new start may have run while the
                                // store call was in progress.
                                if (server !== listener) {
                                    reply(client, 409, origin)
                                } else {
                                    // The browser gets its answer before onSuccess runs.
                                    reply(client, 200, origin, JSONObject().put("ok", true))
                                    onSuccess(result)
                                    runCatching { listener.close() }
                                    // server is cleared only if it still holds this listener, so a
                                    // newer start is not wiped out.
                                    synchronized(AuthCallbackServer) {
                                        if (server === listener) {
                                            server = null
                                            expiry?.cancel()
                                        }
                                    }
                                }
                            }
                        }
                    } catch (error: Exception) {
                        // Allows another attempt after a failed one
                        finished = false
                        runCatching {
                            reply(
                                client,
                                400,
                                origin,
                                JSONObject().put("ok", false)
                                    .put("error", "Не удалось завершить вход"),
                            )
                        }
                        // A session that was stopped or replaced reports no error.
                        if (server === listener) {
                            onError(error.message ?: "Не удалось завершить вход")
                        }
                    }
                }
            }
        }
        return "http://127.0.0.1:${listener.localPort}/auth/callback?state=$state"
    }

    private fun reply(socket: Socket, code: Int, origin: String?, body: JSONObject = JSONObject()) {
        val content = body.toString().toByteArray()
        val status = when (code) {
            200 -> "OK"
            204 -> "No Content"
            else -> "Error"
        }
        val headers = buildString {
            append("HTTP/1.1 ").append(code).append(' ').append(status).append("\r\n")
            append("Content-Type: application/json; charset=utf-8\r\n")
            append("Cache-Control: no-store\r\n")
            // Only these two origins are echoed back; for any other origin the header is left out,
            // so the browser won't expose the response to that page.
            if (origin in setOf("https://login-site.example", "https://www.login-site.example")) {
                append("Access-Control-Allow-Origin: ").append(origin).append("\r\n")
            }
            append("Access-Control-Allow-Private-Network: true\r\n")
            append("Access-Control-Allow-Methods: POST, OPTIONS\r\n")
            append("Access-Control-Allow-Headers: Content-Type\r\n")
            append("Connection: close\r\n")
            // A 204 advertises zero length and its body is skipped below.
            append("Content-Length: ").append(if (code == 204) 0 else content.size).append("\r\n\r\n")
        }
        val output = socket.getOutputStream()
        // Headers are written as ASCII; the JSON body uses Kotlin's default UTF-8 encoding.
        output.write(headers.toByteArray(Charsets.US_ASCII))
        if (code != 204) output.write(content)
        output.flush()
    }
}
