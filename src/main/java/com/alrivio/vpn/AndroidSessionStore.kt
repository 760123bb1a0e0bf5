package com.alrivio.vpn

import android.content.Context
import android.util.Base64
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

object AndroidSessionStore {
    val mutex = Mutex()
    val generation = AtomicLong(0L)

    fun sessionEpoch(): Long = generation.get()

    fun read(context: Context, key: String = "session"): JSONObject? =
        context.getSharedPreferences("viht_secure_owner", Context.MODE_PRIVATE).getString(key, null)
            ?.let { runCatching { JSONObject(it) }.getOrNull() }

    fun write(context: Context, value: JSONObject, key: String = "session") {
        context.getSharedPreferences("viht_secure_owner", Context.MODE_PRIVATE)
            .edit().putString(key, value.toString()).commit()
    }

    fun config(context: Context): JSONObject =
        JSONObject().put("authUrl", "https://auth.example/auth/v1").put("anonKey", "public-anon-key")

    suspend fun authRequest(
        url: String,
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
        body: String? = null,
    ): HttpReply = withContext(Dispatchers.IO) { VihtHttp.request(url, method, headers, body) }

    fun hasSession(context: Context): Boolean = read(context) != null

    // The JWT's payload claims; null when the token cannot be read.
    fun claims(token: String): JSONObject? = runCatching {
        val payload = Base64.decode(token.split('.')[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        JSONObject(String(payload, Charsets.UTF_8))
    }.getOrNull()

    // The JWT "exp" claim in milliseconds; 0 when the token cannot be read.
    fun expiry(token: String): Long = claims(token)?.optLong("exp")?.times(1000) ?: 0L

    // Makes an in-flight sign-in stale: the locked generation check in accept then fails.
    fun cancelPending() {
        generation.incrementAndGet()
    }

    suspend fun clearOwnerStorage(context: Context) = unregisterPush(context)

    suspend fun accept(context: Context, token: String, refresh: String?, provider: String): String {
        require(provider == "yandex" || provider == "vk") { "Неподдерживаемый способ входа" }
        // Taken before the network call so a later sign-in or guest login, which bumps the counter, can
        // make this one abandon at the locked check.
        val requestGeneration = generation.incrementAndGet()
        // Rejects tokens that are not three dot-separated segments before any request is sent.
        if (token.split('.').size != 3) {
            throw SessionFailure("Не получена сессия владельца. Повторите вход.", true)
        }

        val config = config(context)
        val reply = authRequest(
            "${config.getString("authUrl")}/user",
            headers = mapOf("apikey" to config.getString("anonKey"), "Authorization" to "Bearer $token")
        )
        // Rejected credentials fail differently from other non-2xx replies.
        if (reply.status == 401 || reply.status == 403) {
            throw SessionFailure("Сессия входа недействительна. Повторите вход.", true)
        }
        if (reply.status !in 200..299) {
            throw SessionFailure("Сервис входа временно недоступен. Повторите попытку.")
        }
        val ownerId = JSONObject(reply.body).getString("id")

        mutex.withLock {
            // A newer login started during the request, so this result is discarded.
            if (requestGeneration != generation.get()) throw SessionFailure("Вход отменён", true)
            write(context, JSONObject()
                .put("accessToken", token)
                .put("refreshToken", refresh)
                .put("ownerId", ownerId)
                .put("provider", provider))
            VihtPreferences.clearAuth(context)
        }
        FirebasePush.sync(context)
        return token
    }

    suspend fun acceptGuest(context: Context, token: String) {
        mutex.withLock {
            // Accepts only "vg_" plus 64 lowercase hex digits; substring(3, 19) below takes the first 16
            // of them.
            require(Regex("vg_[a-f0-9]{64}").matches(token))
            val current = read(context)
            if (current != null) {
                throw SessionFailure("Сначала выйдите из текущего аккаунта")
            }
            // Invalidates any accept still waiting on its network reply.
            generation.incrementAndGet()
            write(context, JSONObject()
                .put("accessToken", token)
                .put("ownerId", "guest:${token.substring(3, 19)}")
                .put("provider", "guest"))
            context.getSharedPreferences("viht_secure_owner", Context.MODE_PRIVATE)
                .edit().remove("guest_pending").commit()
            VihtPreferences.clearAuth(context)
            ConnectionStore.saveAll(context, emptyList())
        }
        FirebasePush.sync(context)
    }

    internal suspend fun getToken(context: Context, rejectedToken: String = ""): String = mutex.withLock {
        val session = read(context) ?: throw SessionFailure("Войдите в аккаунт", true)
        var token = session.getString("accessToken")
        // Guest tokens are never refreshed.
        if (token.startsWith("vg_")) {
            if (rejectedToken.isBlank()) return token
            throw SessionFailure("Гостевой доступ временно не подтверждён. Данные входа сохранены; повторите проверку.")
        }
        // Refreshes when the server rejected this exact token or it expires within the next 60
        // seconds.
        if (rejectedToken.isNotBlank() && rejectedToken == token || expiry(token) <= System.currentTimeMillis() + 60_000) {
            // optString yields the text "null" for a JSON null, so that text counts as missing.
            val refresh = session.optString("refreshToken").takeIf { it.isNotBlank() && it != "null" }
                ?: run {
                    // Without a refresh token, a token that is not yet expired and was not rejected is
                    // still returned.
                    if (rejectedToken.isNotBlank() || expiry(token) <= System.currentTimeMillis()) {
                        throw SessionFailure("Сессия истекла. Войдите заново.", true)
                    }
                    return token
                }
            val tokenGeneration = generation.get()
            val config = config(context)
            val response = authRequest(
                "${config.getString("authUrl")}/token?grant_type=refresh_token", "POST",
                mapOf("apikey" to config.getString("anonKey")),
                JSONObject().put("refresh_token", refresh).toString(),
            )
            // A sign-out during the request makes its result stale.
            if (tokenGeneration != generation.get()) {
                throw SessionFailure("Состояние входа изменилось. Повторите запрос.")
            }
            if (response.status == 400 || response.status == 401) {
                if (SessionRefreshPolicy.revoked(response.status, response.body)) {
                    // Only a revocation wipes stored credentials; other 400 or 401 replies keep them
                    // for a retry.
                    context.getSharedPreferences("viht_secure_owner", Context.MODE_PRIVATE)
                        .edit().clear().commit()
                    throw SessionFailure("Сессия истекла. Войдите заново.", true)
                }
                throw SessionFailure("Сервис входа временно не подтвердил сессию. Данные входа сохранены; повторите попытку.")
            }
            if (response.status !in 200..299) {
                throw SessionFailure("Сервис входа временно недоступен")
            }
            val body = JSONObject(response.body)
            token = body.getString("access_token")
            val nextRefresh = body.getString("refresh_token")
            // An already-expired new token is refused before anything is saved.
            if (expiry(token) <= System.currentTimeMillis()) throw SessionFailure("Не удалось обновить сессию")
            // A refreshed session that belongs to a user other than ownerId is rejected.
            body.optJSONObject("user")?.optString("id")?.let { if (it != session.getString("ownerId")) throw SessionFailure("Не удалось обновить сессию") }
            val nextSession = session.put("accessToken", token).put("refreshToken", nextRefresh)
            write(context, nextSession)
        }
        token
    }

    /**
     * No mutex is held here. The generation check alone detects a concurrent replacement.
     */
    internal suspend fun storedSession(context: Context): JSONObject {
        // Capture the generation, read, then recheck: if it changed in between, the
        // read may belong to a replaced session, so fail instead of returning it.
        val before = generation.get()
        val session = read(context)
        if (before != generation.get()) {
            throw SessionFailure("Состояние входа изменилось. Повторите запрос.")
        }
        val result = JSONObject()
            .put("ok", true)
            .put("hasSession", session != null)
            .put("epoch", before)
        if (session != null) {
            // getString throws if a stored session lacks accessToken.
            result.put("token", session.getString("accessToken"))
            // A session without a provider is reported as "yandex".
            result.put("provider", session.optString("provider", "yandex"))
            result.put("guestAccessState", session.optString("guestAccessState"))
        }
        return result
    }

    internal suspend fun clear(context: Context) {
        // Best effort; local sign-out goes on even if this fails or times out.
        runCatching {
            withTimeout(3_500) { clearOwnerStorage(context) }
        }
        AppAnnouncements.cancelNotification(context)
        // Bumped before waiting on the mutex, so a refresh already in flight sees a new generation and
        // throws instead of saving tokens.
        generation.incrementAndGet()
        mutex.withLock {
            check(context.getSharedPreferences("viht_secure_owner", Context.MODE_PRIVATE).edit().clear().commit()) {
                "Не удалось закрыть сессию"
            }
            VihtPreferences.clearAuth(context)
            ConnectionStore.saveAll(context, emptyList())
        }
    }

    suspend fun unregisterPush(context: Context) {
        // This runs without holding AndroidSessionStore.mutex.
        FirebasePush.unregister(context)
    }

    suspend fun beginScan(purpose: String, context: Context) {
        mutex.withLock {
            require(purpose in setOf("guest", "owner-pair"))
            // Expires 10 minutes later: 10 * 60_000 = 600,000 ms past now.
            write(context, JSONObject()
                .put("purpose", purpose)
                .put("expires", System.currentTimeMillis() + 10 * 60_000L), "scan_context")
        }
    }

    internal suspend fun finishScan(context: Context, content: String?): Unit = mutex.withLock {
        val pending = read(context, "scan_context")
        context.getSharedPreferences("viht_secure_owner", Context.MODE_PRIVATE)
            .edit().remove("scan_context").commit()
        // The pending context is already consumed, so a null or oversized scan leaves nothing behind.
        if (content == null || content.length > 4096) return@withLock
        // Without a pending context, only a pairing link counts as owner-pair.
        val purpose = pending?.optString("purpose") ?: if (content.startsWith("https://pairing.example/pair#")) "owner-pair" else "guest"
        write(context, JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("purpose", purpose).put("content", content).put("expires", System.currentTimeMillis() + 5 * 60_000),
            "scan_result")
    }

    // Read-only access to the stored scan result while it has not expired (no mint, no clear).
    internal suspend fun pendingScan(context: Context): JSONObject? = mutex.withLock {
        val value = read(context, "scan_result")
        // A missing "expires" reads as 0, so an entry without one counts as expired.
        if (value != null && value.optLong("expires") > System.currentTimeMillis()) value else null
    }

    suspend fun acknowledgeScan(context: Context, id: String) {
        mutex.withLock {
            // Clears only the matching result, so a stale id leaves a newer one intact.
            if (read(context, "scan_result")?.optString("id") == id) {
                context.getSharedPreferences("viht_secure_owner", Context.MODE_PRIVATE)
                    .edit().remove("scan_result").commit()
            }
        }
    }

    suspend fun cacheUi(context: Context, value: JSONObject) {
        mutex.withLock {
            val session = read(context)
            // Data is cached only for the signed-in owner; with no session or a different _owner it is
            // dropped.
            if (session != null && value.optString("_owner") == session.getString("ownerId")) {
                write(context, JSONObject()
                    .put("owner", session.getString("ownerId"))
                    .put("savedAt", System.currentTimeMillis())
                    .put("data", value), "ui_snapshot")
            }
        }
    }

    internal suspend fun uiSnapshot(context: Context): JSONObject? = withContext(Dispatchers.IO) {
        // Taken before any read, so a session change during the reads fails the later generation
        // check.
        val generation = AndroidSessionStore.generation.get()
        val session = read(context) ?: return@withContext null
        val owner = session.optString("ownerId") ?: return@withContext null
        val stored = read(context, "ui_snapshot") ?: return@withContext null
        if (stored.optString("owner") != owner) return@withContext null
        // Snapshots older than a week are discarded
        if (System.currentTimeMillis() - stored.optLong("savedAt") > 604_800_000L) return@withContext null
        // The session must not have changed while the snapshot was being read
        if (AndroidSessionStore.generation.get() != generation) return@withContext null
        // The live session must still have the snapshot's owner.
        if (read(context)?.optString("ownerId") != owner) return@withContext null
        // Null when no data object is stored.
        stored.optJSONObject("data")?.put("_owner", owner)
    }

    // Caches a known guest access state on the stored session when its access token
    // is the given guest token. Only an actually changed state hits storage.
    internal suspend fun recordGuestAccess(context: Context, token: String, state: String) {
        // Unknown states are dropped before the mutex is taken.
        if (state !in setOf("active", "disabled", "removed", "mismatch")) return
        mutex.withLock {
            val session = read(context) ?: return
            // Only a vg_ token matching the current session is recorded, so a late result for a
            // replaced session is ignored.
            if (token.startsWith("vg_") && session.optString("accessToken") == token &&
                session.optString("guestAccessState") != state
            ) {
                write(context, session.put("guestAccessState", state))
            }
        }
    }

    // Saves or clears the pending browser login in one critical section; when
    // clearing, the result of the preferences commit is returned.
    internal suspend fun saveBrowserPending(context: Context, value: JSONObject?): Boolean = mutex.withLock {
        // Clearing removes the key from "viht_secure_owner" directly. commit is synchronous and
        // reports success.
        if (value == null) context.getSharedPreferences("viht_secure_owner", Context.MODE_PRIVATE)
            .edit().remove("browser_pending").commit()
        else {
            write(context, value, "browser_pending")
            // write gives no result, so a save always reports true.
            true
        }
    }

    // Reads the pending browser login under the store mutex.
    internal suspend fun loadBrowserPending(context: Context): JSONObject? = mutex.withLock {
        // Holding the mutex orders this read after any save or clear already in progress.
        read(context, "browser_pending")
    }

    // Reuses the pending guest vg_ token for the same invite; otherwise mints a new
    // token and persists it (guest_pending) under the store mutex before returning it.
    // A pending attempt for another invite is refused.
    internal suspend fun guestAttempt(context: Context, invite: String): String =
        mutex.withLock {
            // Any stored session blocks guest sign-in, even when a matching pending attempt exists.
            if (read(context) != null)
                throw SessionFailure("Сначала выйдите из текущего аккаунта")
            read(context, "guest_pending")?.let {
                // A retry with the same invite gets the same token back. For a different invite, let
                // yields Unit, so run is skipped.
                if (it.optString("invite") == invite) return@withLock it.getString("token")
            } ?: run {
                val bytes = ByteArray(32)
                SecureRandom().nextBytes(bytes)
                // 32 random bytes become "vg_" plus 64 lowercase hex characters.
                val token = "vg_" + bytes.joinToString(separator = "") { "%02x".format(it) }
                write(context, JSONObject().put("invite", invite).put("token", token), "guest_pending")
                return@withLock token
            }
            // Reached only when the pending attempt belongs to a different invite.
            throw SessionFailure("Завершите предыдущее подключение или перезапустите приложение для восстановления")
        }

    // Read-only access to the pending guest attempt (no token minting); nothing is
    // returned while a session is stored.
    internal suspend fun pendingGuest(context: Context): JSONObject? = mutex.withLock {
        // A stored session hides any leftover guest attempt, matching guestAttempt's refusal while
        // signed in.
        if (read(context) != null) null
        else read(context, "guest_pending")
    }

    /**
     * Holds the session mutex so this removal never interleaves with store writes.
     */
    internal suspend fun clearPendingGuest(context: Context) = mutex.withLock {
        context.getSharedPreferences("viht_secure_owner", Context.MODE_PRIVATE)
            .edit().remove("guest_pending").commit()
    }
}
