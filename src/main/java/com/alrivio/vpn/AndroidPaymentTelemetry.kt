/*
 * Sends payment-flow telemetry events to a server after cutting each input object down to an
 * allowlisted shape. showEvent builds an event with a fresh random event id and hands it to
 * report. report runs clean on it and then posts the result from a background IO scope that all
 * calls share. Before each attempt, and again after the token is read, the caller's session epoch
 * is compared with AndroidSessionStore's current epoch, so events from a session that has since
 * changed are dropped. All failures are swallowed and nothing reaches the caller.
 */
package com.alrivio.vpn

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException

object AndroidPaymentTelemetry {
    /**
     * Because of the SupervisorJob, one failed launch does not cancel the scope for later reports.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Accepts only lowercase hyphenated UUID text, which is the form UUID.randomUUID().toString()
     * produces.
     */
    private val idPattern = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    private val events = setOf(
        "opened", "tariff_selected", "pay_pressed", "closed", "checkout_failed",
        "handoff_sent", "handoff_failed", "returned",
    )
    private val reasons = setOf(
        "tariffs_failed", "invalid_email", "checkout_unavailable", "checkout_error",
        "invalid_checkout", "price_changed", "handoff_unavailable", "handoff_failed",
        "form_load_error", "form_http_error", "form_load_timeout", "browser_unavailable",
        "bank_app_unavailable",
    )

    fun validAttempt(id: String): Boolean = idPattern.matches(id)

    /**
     * Returns null unless both ids match the pattern and the event is listed; a missing key reads
     * as an empty string and fails. Only the known keys are copied, and the channel is always set.
     */
    fun clean(value: JSONObject): JSONObject? {
        val attempt = value.optString("attempt_id")
        val eventId = value.optString("event_id")
        val event = value.optString("event")
        if (!validAttempt(attempt) || !validAttempt(eventId) || event !in events) return null
        return JSONObject().put("attempt_id", attempt).put("event_id", eventId)
            .put("event", event).put("channel", "android").apply {
                val kind = value.optString("kind")
                if (kind == "custom" || kind == "slots" || kind == "subscription") put("kind", kind)
                // A value is kept only if it is a Number, a whole number, and within 1..max. For
                // example, price 299 is kept, but 299.5 is dropped because it truncates to 299 and
                // 299.0 != 299.5. The values 0, 100001 and the string "299" are also dropped.
                listOf("price" to 100_000, "days" to 3660).forEach { (key, max) ->
                    val number = value.opt(key) as? Number ?: return@forEach
                    val integer = number.toInt()
                    if (integer in 1..max && integer.toDouble() == number.toDouble()) put(key, integer)
                }
                // A null reason from showEvent never makes it into the object, so it reads here as
                // an empty string and is left out.
                val reason = value.optString("reason")
                if (reason in reasons) put("reason", reason)
            }
    }

    fun report(context: Context, value: JSONObject, epoch: Long) {
        val payload = clean(value) ?: return
        val app = context.applicationContext
        scope.launch {
            // Up to two attempts; only network errors and 5xx responses are retried.
            repeat(2) { attempt ->
                if (epoch != AndroidSessionStore.sessionEpoch()) return@launch
                try {
                    val token = AndroidSessionStore.getToken(app)
                    // Events are not sent with a token that starts with "vg_".
                    if (epoch != AndroidSessionStore.sessionEpoch() || token.startsWith("vg_")) return@launch
                    val response = VihtHttp.request(
                        "https://vpn-service.example/api/platega/telemetry",
                        "POST",
                        mapOf(
                            "Authorization" to "Bearer $token",
                            "Accept" to "application/json",
                            "User-Agent" to "ExampleVPN-Android/2.0.1.29",
                        ),
                        payload.toString(),
                        4000,
                    )
                    // Any response outside 5xx ends the loop; a 5xx falls through to the retry.
                    if (response.status !in 500..599) return@launch
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so that the coroutine still stops when cancelled.
                    throw error
                } catch (ignored: IOException) {
                } catch (ignored: Exception) {
                    // An IOException falls through to the retry, but any other error stops without
                    // one.
                    return@launch
                }
                // The one-second wait happens only between the first and second attempts.
                if (attempt == 0) delay(1000)
            }
        }
    }

    fun showEvent(
        context: Context,
        attempt: String,
        epoch: Long,
        event: String,
        reason: String? = null,
    ) {
        // The event name is not checked here; clean rejects unknown names later.
        if (!validAttempt(attempt) || epoch < 0) return
        report(context, JSONObject().put("attempt_id", attempt)
            .put("event_id", UUID.randomUUID().toString()).put("event", event).put("reason", reason), epoch)
    }
}
