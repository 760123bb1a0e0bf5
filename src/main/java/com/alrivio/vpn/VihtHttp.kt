/*
 * Sends HTTPS requests and returns the status code and body text as an HttpReply. Call initialize
 * first to store the ConnectivityManager. Requests to the service host then go through
 * ServiceRequestPolicy, which receives the ranked physical networks and a clock and calls back
 * into send for each attempt. Other hosts, and every host before initialize, get one direct send.
 */
package com.alrivio.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

object VihtHttp {
    /**
     * Volatile, so a manager set by initialize on one thread is visible to requests on other
     * threads; it stays null until initialize runs.
     */
    @Volatile private var connectivity: ConnectivityManager? = null

    fun initialize(context: Context) {
        connectivity = context.applicationContext.getSystemService(ConnectivityManager::class.java)
    }

    fun request(
        url: String,
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
        body: String? = null,
        readTimeoutMs: Int = ServiceRequestPolicy.DEFAULT_READ_TIMEOUT_MS,
    ): HttpReply {
        val endpoint = URL(url)
        // Fails before any socket is opened; the URL constructor above already throws on
        // unparseable text.
        if (endpoint.protocol != "https") throw IllegalArgumentException("Only HTTPS service requests are allowed")
        val manager = connectivity
        // Requests to the service host are routed through the policy, which tries the ranked physical networks.
        if (endpoint.host.equals("vpn-service.example", ignoreCase = true) && manager != null) {
            // For each attempt, the policy passes send a network, a connect timeout, a read
            // timeout and a deadline.
            return ServiceRequestPolicy.execute(
                method = method,
                readTimeoutMs = readTimeoutMs,
                networks = { PhysicalNetworks.ranked(manager) },
                clock = SystemClock::elapsedRealtime,
            ) { network, connectTimeout, timeout, deadline ->
                send(endpoint, method, headers, body, timeout, network, connectTimeout, deadline)
            }
        }
        // Uses the default network with a 10 s connect timeout and no deadline.
        return send(endpoint, method, headers, body, readTimeoutMs, null)
    }

    private fun send(
        endpoint: URL,
        method: String,
        headers: Map<String, String>,
        body: String?,
        readTimeoutMs: Int,
        network: Network?,
        connectTimeoutMs: Int = 10000,
        deadlineMs: Long? = null,
    ): HttpReply {
        if (endpoint.protocol != "https") throw IllegalArgumentException("Only HTTPS service requests are allowed")
        // A null network uses the process default route; a given Network opens the connection on
        // that network.
        val connection = (network?.openConnection(endpoint) ?: endpoint.openConnection()) as HttpURLConnection
        return try {
            connection.requestMethod = method
            connection.connectTimeout = connectTimeoutMs
            // Clamps the read timeout, e.g. 500 becomes 1000 and 300000 becomes 120000.
            connection.readTimeout = readTimeoutMs.coerceIn(1000, 120000)
            // Redirects come back as their 3xx code and body rather than being followed.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Cache-Control", "no-cache")
            headers.forEach { (k, v) -> connection.setRequestProperty(k, v) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // errorStream can be null, for example when there is no body, and orEmpty then yields
            // empty text.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    if (deadlineMs != null) {
                        val remaining = deadlineMs - SystemClock.elapsedRealtime()
                        if (remaining <= 0) throw SocketTimeoutException("Service response deadline exceeded")
                        // Before each read, the read timeout shrinks to the time left. For
                        // example, readTimeoutMs 30000 with 5000 ms left sets 5000, so a response
                        // that arrives in slow pieces cannot run past the deadline.
                        connection.readTimeout = minOf(readTimeoutMs.toLong(), remaining).toInt().coerceAtLeast(1)
                    }
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The limit is checked before writing, so the buffered body never exceeds
                    // 4,194,304 bytes.
                    if (output.size() + read > 4 * 1024 * 1024) throw IllegalStateException("Ответ сервиса слишком большой")
                    output.write(buffer, 0, read)
                }
                output.toString("UTF-8")
            }.orEmpty()
            HttpReply(code, text)
        } finally {
            // Runs on success and on every exception, including the deadline and size errors.
            connection.disconnect()
        }
    }
}
