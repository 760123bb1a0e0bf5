package com.alrivio.vpn

/**
 * Repeatedly runs a readiness probe until it succeeds, the time budget is
 * used up, or the caller cancels.
 */
object TunnelStartupVerifier {
    fun awaitReady(
        now: () -> Long,
        cancelled: () -> Boolean,
        pause: (Long) -> Unit,
        probe: (timeoutMillis: Int) -> Boolean,
        budgetMillis: Long = 45_000L,
    ): Boolean {
        val deadline = now() + budgetMillis
        while (!cancelled()) {
            val remaining = deadline - now()
            if (remaining < 1_500L) return false
            // Each attempt gets a sixth of the remaining budget, capped at five seconds.
            val attemptTimeout = (remaining / 6).coerceAtMost(5_000L).toInt()
            // A success that races with cancellation still reports failure.
            if (probe(attemptTimeout)) return !cancelled()
            // Under 1,750 ms, the 250 ms pause would leave less than the 1,500 ms minimum, so stop
            // now.
            if (cancelled() || deadline - now() < 1_750L) break
            pause(250L)
        }
        return false
    }
}
