/*
 * Tests the VPN features through bridge requests on an AppHarness: storing synced servers,
 * connecting and its error paths, disconnect and settings, ping and the connection probe, the
 * service when no VPN core is available, and MacroDroid control by token. VpnStatus is global
 * state shared across tests, so setUp resets it before starting the harness and StubServer.
 */
package com.alrivio.vpn

import com.alrivio.vpn.VpnConnectionState.*
import com.alrivio.vpn.stub.StubServer
import java.net.ServerSocket
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    private val vless = "vless://6f1d2c3b-4a5e-4f60-8a7b-9c0d1e2f3a4b@203.0.113.5:443?security=tls#A"
    private val core = "Новое ядро поддерживает VLESS, VMess, Trojan и Shadowsocks"
    private val trojan = "trojan://secret@203.0.113.6#B"
    private val app = AppHarness()
    private val ctx get() = app.activity

    @Before fun setUp() {
        VpnStatus.markManualStop()
        VpnStatus.set(DISCONNECTED, null)
        app.start()
        StubServer.reset()
    }

    /**
     * connect only sends vpnConnect with an empty options object and returns the callback id.
     * error waits for that callback and reads its error field.
     */
    private fun connect(link: String) = app.send("vpnConnect", """[{"id":"a","vless_uri":"$link"},{}]""")
    private fun error(id: String) = app.awaitCallback(id).obj().getString("error")

    @Test fun syncServers() {
        assertEquals("""{"ok":true}""", app.request("syncServers",
            """[[{"id":"a","name":"A","vless_uri":"$vless"},{"id":"b","vless_uri":"$trojan"},{"id":"c"}]]""").json)
        assertEquals(listOf(SavedConnection("a", "A", vless), SavedConnection("b", "Viht", trojan)), ConnectionStore.loadAll(ctx))
    }

    @Test fun vpnConnect() {
        assertEquals(core, error(connect(vless)))
        assertEquals(ERROR, VpnStatus.state.value)
        assertEquals(ctx.getString(R.string.connection_error_unsupported_protocol), error(connect("ss://YWVz@h:1")))
        assertEquals(ctx.getString(R.string.trojan_error_missing_password), error(connect("trojan://@h:1")))
        assertEquals("Нет актуального ключа. Синхронизируйте подписку.", error(connect("")))
        app.signIn("active")
        // After sign-in, with a 502 queued for the cabinet API, the first connect is still running
        // once that path is hit. A second connect is therefore refused as already in progress, and
        // the first one still ends with the core error.
        StubServer.failNext(502, "/api/cabinet-api")
        val first = connect(vless)
        assertTrue(app.waitUntil { StubServer.received().any { it.path == "/api/cabinet-api" } })
        assertEquals("Подключение уже выполняется", error(connect(vless)))
        assertEquals(core, error(first))
    }

    @Test fun vpnControls() {
        VpnStatus.set(CONNECTED, "a")
        assertEquals("""{"ok":true}""", app.request("vpnDisconnect").json)
        // Disconnect keeps the connection id a in the reported status.
        assertEquals("""{"state":"disconnected","connectionId":"a","error":null,"traffic":{}}""", app.request("getVpnStatus").json)
        assertEquals("""{"ok":true}""", app.request("vpnUpdateSettings", """[{"allowLan":false}]""").json)
        VpnStatus.set(CONNECTING)
        // While CONNECTING, both updates are refused, so the stored settings keep only the
        // allowLan value from the first call and detailedLogs is never stored.
        assertEquals("Дождитесь завершения подключения", error(app.send("vpnUpdateSettings", "[{}]")))
        assertEquals("Дождитесь завершения подключения", error(app.send("vpnUpdateSettings", """[{"allowLan":false,"detailedLogs":true}]""")))
        assertEquals("""{"allowLan":false}""", ctx.getSharedPreferences("viht_ui_settings", 0).getString("vpnSettings", null))
        assertEquals("""{"ok":true,"engine":"Xray 26.10.31 · резервное ядро автоматически","adapter":"Android VpnService · выбирается при подключении"}""",
            app.request("getVpnEngineInfo").json)
    }

    @Test fun pingAndCheck() {
        // A port that was bound and then released stands in as the closed one. The open socket
        // must answer in at least 1 ms, and the closed port gives null.
        val closed = ServerSocket(0).use { it.localPort }
        ServerSocket(0).use { open ->
            fun server(id: String, port: Int) = """{"id":"$id","vless_uri":"vless://u@h:1","host":"127.0.0.1","port":$port}"""
            val ping = app.request("pingServers", "[[${server("a", open.localPort)},${server("b", closed)}]]").obj()
            assertTrue(ping.getInt("a") >= 1)
            assertTrue(ping.isNull("b"))
        }
        assertEquals("""{"url":"https:\/\/service.example\/api\/ping","ok":true,"status":200}""",
            app.request("checkVpnConnection", """[{"url":"http://service.example/x"}]""").obj().getJSONObject("probe")
                .apply { remove("latencyMs") }.toString())
    }

    @Test fun serviceWithoutCore() {
        app.signIn()
        ConnectionStore.saveAll(ctx, listOf(SavedConnection("a", "A", vless)))
        AutoVlessVpnService.start(ctx, VihtVpnConfig.build(ConnectionProfileParser.parse(vless), org.json.JSONObject()), "a")
        // The started intent runs in a real service instance. With no core available, it ends in
        // ERROR with this message and clears the saved run.
        val first = Robolectric.buildService(AutoVlessVpnService::class.java, shadowOf(ctx.application).nextStartedService)
            .create().startCommand(0, 1)
        assertTrue(app.waitUntil { VpnStatus.state.value == ERROR })
        assertEquals("На этом устройстве нет доступного ядра VPN", VpnStatus.lastError)
        assertNull(VpnRunStore.restore(ctx))
        VpnRunStore.start(ctx, "a")
        VpnStatus.set(DISCONNECTED, null)
        val restarted = Robolectric.buildService(AutoVlessVpnService::class.java).create()
        // With run a recorded, a null intent (as after a system restart) makes the service restore
        // a, and it again ends in ERROR with that id.
        restarted.get().onStartCommand(null, 0, 2)
        assertTrue(app.waitUntil { VpnStatus.state.value == ERROR && VpnStatus.activeConnectionId.value == "a" })
        first.destroy()
        restarted.destroy()
    }

    @Test fun macroDroid() {
        assertNull(app.macroDroidToken("org.other"))
        val token = app.macroDroidToken()!!
        // A null prepare result means VPN consent is already given, so toggle fails only because
        // no server is selected.
        ShadowVpnService.setPrepareResult(null)
        assertEquals(ctx.getString(R.string.macrodroid_no_server_selected),
            assertThrows(IllegalStateException::class.java) { app.macroDroidToggle(token) }.message)
        ConnectionStore.saveAll(ctx, listOf(SavedConnection("a", "A", vless)))
        ConnectionStore.select(ctx, "a")
        app.macroDroidToggle(token)
        val started = shadowOf(ctx.application).nextStartedService
        // With a server selected, toggle starts AutoVlessVpnService with connectionId a. Once
        // CONNECTED, toggle disconnects instead.
        assertEquals(AutoVlessVpnService::class.java.name to "a", started.component?.className to started.getStringExtra("connectionId"))
        VpnStatus.set(CONNECTED, "a")
        app.macroDroidToggle(token)
        assertEquals(DISCONNECTED, VpnStatus.state.value)
        VpnStatus.set(CONNECTED, "a")
        app.macroDroidDisconnect(token)
        assertEquals(DISCONNECTED, VpnStatus.state.value)
        assertThrows(SecurityException::class.java) { app.macroDroidDisconnect("x") }
    }
}
