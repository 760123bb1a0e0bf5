/*
 * Runs a VPN engine made of an Xray child process and an in-process hev tunnel that feeds the TUN
 * device into Xray's local SOCKS5 port. start picks a free loopback port and random credentials,
 * launches Xray through startCore and waits until that port accepts connections, then writes the
 * hev YAML and starts the tunnel on the descriptor returned by tun. Once running, the instance is
 * published in active, and publishTraffic and diagnosticSnapshot read hev counters and the Xray
 * pid's /proc entries. stop undoes every step and is also the cleanup path whenever a start step
 * fails.
 */
package com.alrivio.vpn

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import hev.htproxy.TProxyService
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class XrayHevRuntime(private val context: Context) {
    private val directory = File(context.noBackupFilesDir, "xray-hev").apply { mkdirs() }
    private val configFile = File(directory, "config.json")
    private val hevFile = File(directory, "hev.yml")
    private var process: Process? = null
    private var childPid: Long? = null
    private var hevStarted = false
    /**
     * Baseline for speed deltas in publishTraffic, reset at the end of each successful start.
     */
    private var lastTime = 0L
    private var lastUp = 0L
    private var lastDown = 0L

    fun start(source: String, healthPort: Int, tun: () -> Int) {
        // Binds an ephemeral port only to learn a free number, then releases it so Xray can bind
        // it.
        val port = ServerSocket(0).use { it.localPort }
        // Dash-stripped UUIDs are hex only, so they pass the alphanumeric checks in hevConfig.
        val username = UUID.randomUUID().toString().replace("-", "")
        val password = UUID.randomUUID().toString().replace("-", "")
        val config = XrayConfigBuilder.build(source, port, healthPort, username, password)
        startCore(config, port)
        try {
            hevFile.writeText(hevConfig(port, username, password))
            // tun() runs only after Xray is ready, so the TUN descriptor is requested last.
            if (!TProxyService.TProxyStartService(hevFile.absolutePath, tun())) {
                throw IllegalStateException("Не удалось запустить hev tunnel")
            }
            hevStarted = true
            // A short pause lets a tunnel that exits right after starting show up as not running
            // below.
            SystemClock.sleep(100)
            if (!TProxyService.TProxyIsRunning()) {
                throw IllegalStateException("hev tunnel завершился при запуске")
            }
            lastTime = SystemClock.elapsedRealtime()
            // Published only after every start step succeeded; stop clears it only while it still
            // points here.
            active = this
            lastEngine = "Xray 26.10.31 + hev-socks5-tunnel 2.19.3 (experimental)"
            DiagnosticLogStore.append(context, "VPN engine: $lastEngine")
        } catch (error: Exception) {
            stop()
            throw error
        }
    }

    fun startCore(config: JSONObject, readyPort: Int) {
        check(process == null)
        val detailed = DiagnosticLogStore.isDetailedEnabled(context)
        if (detailed) {
            config.put("log", JSONObject()
                .put("loglevel", "debug")
                .put("dnsLog", true)
                .put("access", "")
                .put("error", ""))
        }
        configFile.writeText(config.toString())
        try {
            // The shell prints its own pid before exec, so the first output line is the Xray pid.
            val command = ProcessBuilder(
                "/system/bin/sh",
                "-c",
                "echo $$; exec \"$1\" run -config \"$2\" >/dev/null 2>&1",
                "viht-xray",
                executable(context).absolutePath,
                configFile.absolutePath
            )
            // command() returns the builder's own list, so this edit changes what runs: Xray's
            // output is kept on the pipe for the log thread.
            if (detailed) command.command()[2] = command.command()[2].replace(">/dev/null 2>&1", "2>&1")
            // Only the shell's stderr is discarded; in detailed mode Xray's stderr is merged into
            // stdout by the 2>&1 inside the script.
            process = command.redirectError(File("/dev/null")).start()
            val reader = process!!.inputStream.bufferedReader()
            childPid = reader.readLine()?.toLongOrNull()
            if (detailed) {
                Thread({
                    runCatching {
                        reader.forEachLine { DiagnosticLogStore.appendDetailed(context, "Xray: $it") }
                    }
                }, "viht-core-log").apply {
                    isDaemon = true
                    start()
                }
            } else reader.close()
            val deadline = SystemClock.elapsedRealtime() + 5_000
            var ready = false
            // Polls about every 30 ms, with up to 150 ms per connect attempt, for at most 5
            // seconds, and stops early when the process dies.
            while (SystemClock.elapsedRealtime() < deadline) {
                val current = process ?: break
                if (!current.isAlive) break
                ready = runCatching {
                    Socket().use { it.connect(InetSocketAddress("127.0.0.1", readyPort), 150) }
                }.isSuccess
                if (ready) break
                SystemClock.sleep(30)
            }
            if (ready && process?.isAlive == true) return
            // An exit code is reported only when the process has already died; a live process that
            // never opened the port counts as a timeout.
            val code = process?.takeIf { !it.isAlive }?.exitValue()
            val reason = code?.let { "exit code $it" } ?: "readiness timeout"
            DiagnosticLogStore.append(context, "Xray startup failed: $reason")
            throw StartupFailure("Не удалось запустить ядро Xray")
        } catch (error: Exception) {
            stop()
            throw error
        }
    }

    fun publishTraffic() {
        if (!hevStarted || !TProxyService.TProxyIsRunning()) return
        val stats = TProxyService.TProxyGetStats()
        // Only stats[1] and stats[3] are read, as the sent and received byte totals.
        if (stats.size != 4) return
        val now = SystemClock.elapsedRealtime()
        // Clamping to 1 ms avoids dividing by zero; e.g. 2,097,152 more bytes sent over 2000 ms
        // gives 2.0 s and 1.0 MB/s.
        val seconds = (now - lastTime).coerceAtLeast(1).toDouble() / 1000.0
        val up = stats[1]
        val down = stats[3]
        VpnStatus.traffic(JSONObject()
            .put("bytesSent", up)
            .put("bytesReceived", down)
            .put("speedUp", (up - lastUp).coerceAtLeast(0) / seconds / 1_048_576.0)
            .put("speedDown", (down - lastDown).coerceAtLeast(0) / seconds / 1_048_576.0))
        lastTime = now
        lastUp = up
        lastDown = down
    }

    fun diagnosticSnapshot(): String {
        val alive = process?.isAlive == true
        val child = childPid?.let { pid ->
            runCatching {
                val status = File("/proc/$pid/status").readLines()
                    .filter { it.startsWith("VmRSS:") || it.startsWith("Threads:") }
                    .joinToString("; ")
                // Cutting after the last ") " skips the pid and the command name, which may
                // contain spaces, so index 0 is the state and indexes 11 and 12 are utime and
                // stime.
                val fields = File("/proc/$pid/stat").readText().substringAfterLast(") ").split(' ')
                val ticks = fields[11].toLong() + fields[12].toLong()
                "pid=$pid; $status; CPU ticks=$ticks; clock ticks/sec=${Os.sysconf(OsConstants._SC_CLK_TCK)}"
            }.getOrDefault("child counters unavailable")
        } ?: "child counters unavailable on this Android version"
        return "Xray + hev active: $alive; $child"
    }

    /**
     * Safe to call repeatedly. The tunnel is stopped before Xray is killed, and the files holding
     * credentials are deleted.
     */
    fun stop() {
        if (active === this) active = null
        if (hevStarted) runCatching { TProxyService.TProxyStopService() }
        hevStarted = false
        process?.let {
            it.destroy()
            // Waits up to 1.5 s after a normal termination request, then forces the kill and waits
            // up to 1.5 s more.
            if (!it.waitFor(1500, TimeUnit.MILLISECONDS)) {
                it.destroyForcibly().waitFor(1500, TimeUnit.MILLISECONDS)
            }
        }
        process = null
        childPid = null
        configFile.delete()
        hevFile.delete()
    }

    companion object {
        @Volatile var active: XrayHevRuntime? = null
            private set
        @Volatile var lastEngine: String = "VPN engine has not started in this process"

        fun executable(context: Context) = File(context.applicationInfo.nativeLibraryDir, "libvihtxray.so")

        /**
         * All conditions must hold: Android 10 or newer, legacy core not selected, on Samsung only
         * with the experimental flag, the bundled binary present, and a source the config builder
         * supports.
         */
        fun available(context: Context, source: String): Boolean {
            val prefs = context.getSharedPreferences("viht_ui_settings", Context.MODE_PRIVATE)
            val settings = JSONObject(prefs.getString("vpnSettings", "{}") ?: "{}")
            val samsung = Build.MANUFACTURER.equals("samsung", ignoreCase = true)
            val experimental = settings.optBoolean("experimentalXrayHev", false)
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                !settings.optBoolean("legacyVpnCore", false) &&
                (!samsung || experimental) &&
                executable(context).isFile &&
                XrayConfigBuilder.supported(source)
        }

        fun hevConfig(port: Int, username: String, password: String): String {
            require(port in 1..65535)
            // Restricting credentials to letters and digits lets them sit inside single-quoted
            // YAML without escaping.
            require(username.matches(Regex("[A-Za-z0-9]+")))
            require(password.matches(Regex("[A-Za-z0-9]+")))
            return """
                tunnel:
                  mtu: 1400
                  ipv4: 172.19.0.1
                  ipv6: 'fdfe:dcba:9876::1'
                socks5:
                  address: 127.0.0.1
                  port: $port
                  udp: 'udp'
                  username: '$username'
                  password: '$password'
                misc:
                  log-level: warn
                  log-file: null
                  connect-timeout: 10000
                  tcp-read-write-timeout: 300000
                  udp-read-write-timeout: 60000
            """.trimIndent()
        }
    }

    class StartupFailure(message: String) : IllegalStateException(message)
}
