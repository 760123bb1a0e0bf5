/*
 * Keeps this device's push registration on the server in step with the news-notification setting,
 * the login session and notification permission, and keeps crash reporting in step with the
 * diagnostics setting. sync runs at most one background coroutine, which either registers the
 * current messaging token through the cabinet API or tears registration down via
 * unregisterInternal. A hash of token and account, saved with its time in the "viht_push" prefs,
 * marks the last successful registration. unregister cancels any running sync before clearing.
 */
package com.alrivio.vpn

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import java.security.MessageDigest
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

object FirebasePush {
  /**
   * SupervisorJob keeps one failed sync from cancelling the scope for later launches.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private var job: Job? = null

  @Synchronized
  fun sync(context: Context) {
    val app = context.applicationContext
    diagnostics(app)
    // A call during an active sync is dropped, though diagnostics are still applied.
    if (job?.isActive == true) return
    job = scope.launch {
      try {
        // All conditions must hold; notifyNews defaults to true, and the permission check applies
        // only from API 33.
        val enabled = settings(app).optBoolean("notifyNews", true) && AndroidSessionStore.hasSession(app) && NotificationManagerCompat.from(app).areNotificationsEnabled() && (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
        if (!enabled) return@launch unregisterInternal(app)
        FirebaseMessaging.getInstance().isAutoInitEnabled = true
        // After 15 seconds the timeout exception falls into the empty catch, ending this sync
        // silently.
        val token = withTimeout(15_000) { FirebaseMessaging.getInstance().token.value() }
        val account = AppAnnouncements.accountKey(AndroidSessionStore.getToken(app))
        if (account.isBlank()) return@launch
        val binding = hash("$token:$account")
        val stored = prefs(app)
        // Skip re-registering the same token/account pair within 6 hours
        if (stored.getString("binding", null) == binding && System.currentTimeMillis() - stored.getLong("registeredAt", 0L) < 21_600_000L) return@launch
        val response = AndroidCabinetApi.request(app, JSONObject().put("action", "push-register").put("method", "POST").put("body", JSONObject().put("fcm_token", token)))
        // The binding is saved only if the account still owns the session, so a logout mid-request
        // leaves nothing stored and the next sync retries.
        if (response.optBoolean("ok") && AndroidSessionStore.hasSession(app) && AppAnnouncements.accountKey(AndroidSessionStore.getToken(app)) == account) stored.edit().putString("binding", binding).putLong("registeredAt", System.currentTimeMillis()).apply()
      } catch (_: Exception) {}
    }
  }

  /**
   * Clearing the job under the object's lock lets the next sync launch fresh.
   */
  suspend fun unregister(context: Context) { synchronized(this) { job?.cancel(); job = null }; unregisterInternal(context.applicationContext) }

  private suspend fun unregisterInternal(context: Context) {
    val stored = prefs(context)
    runCatching { FirebaseMessaging.getInstance().isAutoInitEnabled = false }
    // Without a stored binding, server and token cleanup are skipped, though auto-init is already
    // off.
    if (!stored.contains("binding")) return
    // Each remote step is capped at 2.5 seconds with failures ignored, so the prefs still get
    // cleared.
    if (AndroidSessionStore.hasSession(context)) runCatching { withTimeout(2_500) { AndroidCabinetApi.request(context, JSONObject().put("action", "push-unregister").put("method", "POST").put("body", JSONObject())) } }
    runCatching { withTimeout(2_500) { FirebaseMessaging.getInstance().deleteToken().value() } }
    stored.edit().clear().commit()
  }

  private fun diagnostics(context: Context) {
    // Turning diagnostics off also discards reports not yet sent.
    runCatching { val enabled = settings(context).optBoolean("sendDiagnostics", false); FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled = enabled; if (!enabled) FirebaseCrashlytics.getInstance().deleteUnsentReports() }
  }

  /**
   * Missing or malformed JSON yields an empty object, so callers' optBoolean defaults apply.
   */
  private fun settings(context: Context): JSONObject = runCatching { JSONObject(context.getSharedPreferences("viht_ui_settings", Context.MODE_PRIVATE).getString("vpnSettings", "{}") ?: "{}") }.getOrDefault(JSONObject())
  private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("viht_push", Context.MODE_PRIVATE)
  private fun hash(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
  /**
   * The isActive checks stop a late Task result from resuming a coroutine already cancelled or
   * timed out.
   */
  private suspend fun <T> Task<T>.value() = suspendCancellableCoroutine { continuation -> addOnSuccessListener { if (continuation.isActive) continuation.resume(it) }; addOnFailureListener { if (continuation.isActive) continuation.resumeWithException(it) }; addOnCanceledListener { continuation.cancel() } }
}
