/*
 * Checks the payment bridge calls: openPayment must start PaymentActivity with the URL, label,
 * attempt id and session epoch. The activity then reports an opened event to the telemetry
 * endpoint, and that report is read back from StubServer. paymentTelemetry and
 * AndroidPaymentTelemetry.clean decide which fields and events reach the endpoint. A reset
 * followed by start before each test keeps the recorded bodies per test.
 */
package com.alrivio.vpn

import com.alrivio.vpn.stub.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    private val app = AppHarness()
    private val id = "0f8e6c2a-4b1d-4e3f-9a7c-5d2b8e1f3a60"
    private val url = "https://pay.platega.example/payment/7c1e9a40-2b5d"

    @Before
    fun start() {
        StubServer.reset()
        app.start()
    }

    /**
     * The bodies StubServer recorded for the telemetry endpoint, in arrival order.
     */
    private fun sent() = StubServer.received("vpn-service.example", "/api/platega/telemetry").map { it.body }

    @Test
    fun openPayment() {
        app.signIn()
        assertEquals("""{"ok":true}""", app.request("openPayment", """["$url","Тариф","$id"]""").json)
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(PaymentActivity::class.java.name, intent.component!!.className)
        // The extras must carry the URL, the label, the attempt id and the current session epoch.
        assertEquals("$url Тариф $id ${AndroidSessionStore.sessionEpoch()}", intent.extras!!.run {
            "${getString("paymentUrl")} ${getString("paymentLabel")} ${getString("paymentAttempt")} ${getLong("paymentEpoch")}" })
        // Building the activity from that intent is what triggers the opened report awaited next.
        Robolectric.buildActivity(PaymentActivity::class.java, intent).setup()
        assertTrue(app.waitUntil { sent().isNotEmpty() })
        val opened = JSONObject(sent().single())
        assertEquals("opened $id android", "${opened["event"]} ${opened["attempt_id"]} ${opened["channel"]}")
        // The same host over plain http is refused.
        assertEquals("""{"ok":false,"error":"Недопустимая ссылка оплаты"}""",
            app.request("openPayment", """["http://pay.platega.example/payment/1","Тариф","$id"]""").json)
        app.request("openPayment", """["$url","Тариф","${id.uppercase()}"]""")
        // An uppercase attempt id still opens payment, but the attempt extra is left empty.
        assertEquals("", shadowOf(app.activity).nextStartedActivity.getStringExtra("paymentAttempt"))
    }

    @Test
    fun telemetry() {
        val event = """{"attempt_id":"$id","event_id":"$id","event":"pay_pressed","price":199,"email":"a@b.c"}"""
        app.signIn("active")
        // A guest's telemetry call still returns ok.
        assertEquals("""{"ok":true}""", app.request("paymentTelemetry", "[$event]").json)
        app.signIn()
        StubServer.failNext(503, "/api/platega/telemetry")
        app.request("paymentTelemetry", """[{"attempt_id":"$id","event_id":"$id","event":"paid"}]""")
        app.request("paymentTelemetry", "[$event]")
        assertTrue(app.waitUntil { sent().size >= 2 })
        // Exactly two bodies are expected, both the cleaned pay_pressed event: channel android is
        // added after event, price is kept, email is dropped, and no paid body appears.
        assertEquals(List(2) { """{"attempt_id":"$id","event_id":"$id","event":"pay_pressed","channel":"android","price":199}""" }, sent())
    }

    @Test
    fun cleanRules() {
        // Returns only the text after the channel value, so each check sees just the fields kept
        // after it.
        fun clean(fields: String, attempt: String = id) = AndroidPaymentTelemetry.clean(
            JSONObject("""{"attempt_id":"$attempt","event_id":"$id","event":"closed"$fields}"""))?.toString()?.substringAfter("\"android\"")
        // An uppercase attempt id makes clean return null.
        assertNull(clean("", id.uppercase()))
        assertEquals(""","kind":"slots","price":199,"days":3660,"reason":"form_http_error"}""",
            clean(""","kind":"slots","price":199.0,"days":3660,"reason":"form_http_error""""))
        // Kind gift, a fractional price, 3661 days and reason other are all dropped.
        assertEquals("}", clean(""","kind":"gift","price":199.5,"days":3661,"reason":"other""""))
        // A price of 2^32 + 199 and zero days are both dropped.
        assertEquals("}", clean(""","price":4294967495,"days":0"""))
    }
}
