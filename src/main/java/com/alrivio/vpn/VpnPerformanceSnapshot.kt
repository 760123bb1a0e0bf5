/*
 * Builds the debug log's header: app build, Android and device, VpnStatus.snapshot(), the engine,
 * and heap use, one line each.
 */
package com.alrivio.vpn

import android.content.Context
import android.os.Build

object VpnPerformanceSnapshot {
    /**
     * A short header for the exported debug log.
     */
    fun capture(context: Context): String {
        // Used heap is total minus free memory, and both figures use integer division by
        // 1_048_576, so 268435456 bytes prints as 256 MB.
        val runtime = Runtime.getRuntime()
        return listOf(
            "App: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}) ${context.packageName}",
            "Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), ${Build.MANUFACTURER} ${Build.MODEL}",
            "VPN: ${VpnStatus.snapshot()}",
            "Engine: ${XrayHevRuntime.active?.diagnosticSnapshot() ?: XrayHevRuntime.lastEngine}",
            "Memory: ${(runtime.totalMemory() - runtime.freeMemory()) / 1_048_576} MB used of " +
                "${runtime.maxMemory() / 1_048_576} MB",
        ).joinToString("\n")
    }
}
