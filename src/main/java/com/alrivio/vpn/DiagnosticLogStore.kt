/*
 * Keeps a diagnostic log as timestamped lines in one private file. append writes a line and, once
 * the file passes 1,000,000 bytes, trims it to the newest MAX_LINES. appendDetailed writes only
 * while the detailed switch is on, and entries reads back at most MAX_LINES.
 */
package com.alrivio.vpn

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Timestamped lines in filesDir/diagnostic.log; the last 2,000 are kept.
 */
object DiagnosticLogStore {
    private const val MAX_LINES = 2_000

    private fun file(context: Context) = File(context.filesDir, "diagnostic.log")

    @Synchronized
    fun append(context: Context, line: String) {
        val file = file(context)
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        // Newlines become spaces so each call adds exactly one line, which keeps line counts equal
        // to entry counts.
        file.appendText("$stamp ${line.replace('\n', ' ')}\n")
        // Trimmed once the file passes 1 MB rather than on every line.
        if (file.length() > 1_000_000) {
            // The whole file is rewritten with the newest lines, e.g. 5,000 lines shrink to the
            // last 2,000.
            file.writeText(file.readLines().takeLast(MAX_LINES).joinToString("\n", postfix = "\n"))
        }
    }

    fun appendDetailed(context: Context, line: String) {
        if (isDetailedEnabled(context)) append(context, line)
    }

    fun isDetailedEnabled(context: Context): Boolean =
        context.getSharedPreferences("viht_diagnostics", Context.MODE_PRIVATE).getBoolean("detailed", false)

    fun setDetailedEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences("viht_diagnostics", Context.MODE_PRIVATE).edit().putBoolean("detailed", enabled).apply()
    }

    /**
     * Synchronized with append on the same object, so a read cannot overlap a trim rewrite.
     */
    @Synchronized
    fun entries(context: Context): List<String> =
        file(context).takeIf { it.exists() }?.readLines()?.takeLast(MAX_LINES) ?: emptyList()
}
