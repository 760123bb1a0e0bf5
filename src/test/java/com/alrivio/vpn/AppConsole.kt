/*
 * The start: runs the app under Robolectric (the Android host here) with the stub server, and
 * reads typed lines. "<method> <json array>" goes to the page's JavaScript interface; every
 * callback and event the page receives is printed; the other lines play the OS and host apps.
 */
package com.alrivio.vpn

import android.app.Notification
import android.content.ClipDescription
import android.content.ClipboardManager
import com.alrivio.vpn.stub.StubServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Assume
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Sets viht.console first, since session() is skipped without it. Then runs that one test class in
 * this process, prints each failure's trace and exits 0 on success, 1 otherwise.
 */
fun main() {
    System.setProperty("viht.console", "true")
    val result = JUnitCore.runClasses(ConsoleSession::class.java)
    result.failures.forEach { println("failed: ${it.trace}") }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * Installed with the label Notes at start, so the app sees one other app besides itself.
 */
private const val OTHER_APP = "org.example.notes"

private const val HELP = """Lines:
  <method> <json array>        call the bridge as the page does, e.g. getAppVersion []
  open <uri>                   open vihtvpn://... as a deep link, or fetch https://... in the browser
                               (startAuthServer's callbackUrl: the login site signs in)
  vpn-permission allow|deny    answer the VPN permission dialog
  scan <text> | scan-cancel    the QR scanner app returns a text
  tile                         tap the quick settings tile
  yandex <oauth token>         the Yandex ID app returns a token
  vk <code> <device id>        the VK ID app returns a code
  native-cancel                the user backs out of the provider's sign-in
  macrodroid token [caller]    MacroDroid's config activity, opened by caller (default MacroDroid)
  macrodroid toggle|disconnect [token]   MacroDroid's actions, with the config activity's token by default
  push <announcement id>       a push message arrives
  work                         the OS runs queued work
  notifications on             the user allows the app's notifications
  notification                 tap the newest notification on show
  installs allow               the user lets the app install updates (install unknown apps)
  clipboard                    the clipboard's primary clip: label, text, whether it is sensitive
  server                       requests the stub server received
  help | quit
Each screen the app asks the OS to open is printed as "screen ..." (action or class, data, type, extras).
Installed apps besides this one: $OTHER_APP ("Notes")."""

/**
 * A JUnit test class, so RobolectricTestRunner gives the session its Android environment; run from
 * main(), it lasts until quit or the end of input.
 */
@RunWith(RobolectricTestRunner::class)
class ConsoleSession {
    private lateinit var app: AppHarness
    /**
     * How many of app.messages() have already been printed; flush prints only those after it.
     */
    private var printed = 0
    /**
     * The last token the config activity gave; a refused one leaves it unchanged.
     */
    private var macroToken: String? = null
    /**
     * Numbers the page calls typed here as c1, c2, and so on.
     */
    private var nextId = 0

    @Test
    fun session() {
        // In an ordinary test run this marks the test skipped instead of waiting on standard
        // input.
        Assume.assumeTrue("Started by AppConsole's main()", System.getProperty("viht.console") == "true")
        app = AppHarness().start()
        app.installApps(OTHER_APP, "Notes")
        println("App started (stub server on 127.0.0.1:443). Type help for the lines.")
        val lines = LinkedBlockingQueue<String>()
        // Standard input is read on a daemon thread into a queue, so the loop below keeps idling
        // the looper while the user types. End of input queues quit, and as a daemon the thread
        // never holds the JVM open.
        Thread {
            while (true) lines.put(readlnOrNull() ?: break)
            lines.put("quit")
        }.apply { isDaemon = true; start() }
        flush()
        while (true) {
            // Between lines the main looper keeps running, so late events are printed as they come.
            val line = lines.poll(50, TimeUnit.MILLISECONDS)
            // No line arrived within 50 ms, so the main looper is idled and whatever arrived is
            // printed.
            if (line == null) { app.idle(); flush(); continue }
            if (line.isBlank()) continue
            if (line.trim() == "quit") break
            // A failing line prints its exception and the session goes on.
            runCatching { command(line.trim()) }.onFailure { println("error ${it.javaClass.simpleName}: ${it.message}") }
            flush()
        }
    }

    private fun flush() {
        val messages = app.messages()
        messages.drop(printed).forEach { println(it) }
        printed = messages.size
        // Screens are printed after the messages on each call, because startedScreens takes what
        // the shadow recorded since the last call.
        screens()
        System.out.flush()
    }

    /**
     * Prints each screen the app asked the OS to open that no other line answers; the payment
     * screen, the app's own, is opened.
     */
    private fun screens() {
        for (intent in app.startedScreens()) {
            // The payment screen is built and set up as a real activity and its paymentUrl extra
            // printed, instead of being listed.
            if (intent.component?.className == PaymentActivity::class.java.name) {
                Robolectric.buildActivity(PaymentActivity::class.java, intent).setup()
                println("screen PaymentActivity ${intent.getStringExtra("paymentUrl")}")
                continue
            }
            // Extras are sorted by key, so the same intent always prints the same line.
            val extras = intent.extras?.let { bundle -> bundle.keySet().sorted().map { "$it=${@Suppress("DEPRECATION") bundle.get(it)}" } }
            println((listOfNotNull("screen", intent.action ?: intent.component?.className, intent.dataString,
                intent.type?.let { "type=$it" }) + extras.orEmpty()).joinToString(" "))
        }
    }

    /** Idles a little so the events a line causes are printed after it. */
    private fun settle(ms: Long = 500) {
        // The predicate never holds, so this idles the looper for the full ms and returns false.
        app.waitUntil(ms) { false }
    }

    private fun command(line: String) {
        // For example, "vk abc  dev1" gives word vk, rest "abc  dev1" and args [abc, dev1]; a line
        // with no space has an empty rest and no args.
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        val args = rest.split(Regex("\\s+")).filter { it.isNotEmpty() }
        when (word) {
            "help" -> println(HELP)
            "open" -> {
                // Only an http or https address goes to browse; any other text is delivered to
                // MainActivity as a deep link.
                if (rest.startsWith("https://") || rest.startsWith("http://")) println("browser ${app.browse(rest)}")
                else app.openDeepLink(rest)
                settle()
            }
            "vpn-permission" -> answered(app.vpnPermission(args.firstOrNull() == "allow"), "VPN permission")
            "scan" -> answered(app.scan(rest), "scan")
            "scan-cancel" -> answered(app.scan(null), "scan")
            "tile" -> { app.tapTile(); settle() }
            "yandex" -> answered(app.yandex(rest), "Yandex ID sign-in")
            "vk" -> answered(app.vk(args[0], args[1]), "VK ID sign-in")
            "native-cancel" -> answered(app.nativeCancel(), "provider sign-in")
            "macrodroid" -> when (args.firstOrNull()) {
                "token" -> {
                    // With a caller given, MacroDroid's config activity is opened as if by that
                    // package.
                    val token = if (args.size > 1) app.macroDroidToken(args[1]) else app.macroDroidToken()
                    if (token != null) macroToken = token
                    println("macrodroid token ${token ?: "refused"}")
                }
                "toggle", "disconnect" -> {
                    // Token order: the one typed, else the remembered one, else a fresh one from
                    // the config activity, which is then remembered; a refusal there ends in No
                    // token.
                    val token = args.getOrNull(1) ?: macroToken ?: app.macroDroidToken().also { macroToken = it } ?: error("No token")
                    val result = if (args[0] == "toggle") app.macroDroidToggle(token) else app.macroDroidDisconnect(token)
                    println("macrodroid ${args[0]} ${result.javaClass.simpleName}")
                    settle()
                }
                else -> println("macrodroid token [caller] | toggle|disconnect [token]")
            }
            "push" -> { app.push(rest); settle() }
            "work" -> app.runWork().forEach { println("work ${it.name} ${it.workerClass.simpleName} ${it.result.javaClass.simpleName}") }
                .also { settle() }
            "notifications" -> { app.allowNotifications(); println("notifications allowed") }
            "notification" -> {
                // notifications() sorts by when, so the last one is the newest.
                val newest = app.notifications().lastOrNull() ?: error("No notification on show")
                println("notification ${newest.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${newest.extras.getCharSequence(Notification.EXTRA_TEXT)}")
                app.tap(newest)
                settle()
            }
            "installs" -> { app.allowInstalls(); println("installs allowed") }
            "clipboard" -> {
                val clip = app.activity.getSystemService(ClipboardManager::class.java).primaryClip ?: error("The clipboard is empty")
                // The clip counts as sensitive only when the description's extras set
                // EXTRA_IS_SENSITIVE to true; no extras counts as not sensitive.
                val sensitive = clip.description.extras?.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE) == true
                println("clipboard ${clip.description.label}: ${clip.getItemAt(0).text}${if (sensitive) " (sensitive)" else ""}")
            }
            "server" -> StubServer.received().takeLast(20).forEach { println("server ${it.method} ${it.host}${it.path}") }
            else -> {
                // The page's own call: the arguments go to the bridge unparsed, as the page sends them.
                val id = app.send(word, rest, "c${++nextId}")
                // Waits up to 60 s for the callback; if it comes later, a following flush still
                // prints it.
                if (!app.waitUntil(60_000) { app.callback(id) != null }) println("no callback for $id yet")
                settle(300)
            }
        }
    }

    /**
     * done is false when no for-result request of that kind is pending; either way the looper is
     * idled so the line's effects print.
     */
    private fun answered(done: Boolean, what: String) {
        if (!done) println("error: no $what request is waiting")
        settle()
    }
}
