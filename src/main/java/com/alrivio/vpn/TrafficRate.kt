package com.alrivio.vpn

/**
 * Computes a megabytes-per-second transfer rate (1 MB = 1,048,576 bytes) for a polling interval.
 * A null value means that no valid interval or cumulative counter is available.
 */
object TrafficRate {
    fun megabytesPerSecond(
        previous: Long,
        current: Long,
        elapsedMs: Long
    ): Double? {
        // A decreasing counter yields null rather than a negative rate.
        if (previous < 0 || current < previous || elapsedMs <= 0) {
            return null
        }

        // 2,097,152 bytes over 500 ms gives 4.0.
        val bytesPerSecond = (current - previous) * 1_000.0 / elapsedMs
        return bytesPerSecond / 1_048_576.0
    }
}
