/*
 * Runs a caller-supplied send on a network taken from a freshly fetched list, under one deadline
 * set from a fixed connect timeout plus a clamped read timeout. GET and HEAD get a second attempt
 * that prefers the next network, while other methods run once. Each attempt trims both timeouts to
 * the time left, and the last IOException is rethrown.
 */
package com.alrivio.vpn

import java.io.IOException
import java.net.SocketTimeoutException

internal object ServiceRequestPolicy {
    const val CONNECT_TIMEOUT_MS = 4_000
    const val DEFAULT_READ_TIMEOUT_MS = 8_000

    fun <N, T> execute(
        method: String,
        readTimeoutMs: Int,
        networks: () -> List<N>,
        clock: () -> Long,
        send: (network: N, connectTimeoutMs: Int, readTimeoutMs: Int, deadlineMs: Long) -> T,
    ): T {
        val readTimeout = readTimeoutMs.coerceIn(1_000, 120_000)
        // Example: a read timeout of 500 clamps to 1,000, so the deadline lands 5,000 ms from now.
        val deadlineMs = clock() + CONNECT_TIMEOUT_MS + readTimeout
        val safeToRetry = method.equals("GET", ignoreCase = true) || method.equals("HEAD", ignoreCase = true)
        val attemptCount = if (safeToRetry) 2 else 1
        var lastError: IOException? = null

        repeat(attemptCount) { attempt ->
            val remainingMs = (deadlineMs - clock()).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            if (remainingMs <= 0) throw lastError ?: SocketTimeoutException("Service request deadline exceeded")
            val candidates = networks()
            // With fewer than attempt+1 networks, this falls back to the first one.
            val network = candidates.getOrNull(attempt) ?: candidates.firstOrNull()
            try {
                @Suppress("UNCHECKED_CAST")
                return send(
                    network as N,
                    minOf(CONNECT_TIMEOUT_MS, remainingMs),
                    minOf(readTimeout, remainingMs),
                    deadlineMs,
                )
            } catch (error: IOException) {
                lastError = error
                if (attempt == attemptCount - 1) throw error
            }
        }

        throw lastError ?: IOException("Service request failed")
    }
}
