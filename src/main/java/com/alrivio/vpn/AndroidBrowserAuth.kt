/*
 * Runs a browser sign-in handshake. start makes a key pair and a random state, and saves the
 * private key, state, provider and a ten-minute expiry as the pending entry. It then returns an
 * authorize URL. complete checks the returning callback against that entry, decrypts the session
 * payload with the private key and passes the tokens to AndroidSessionStore. start must run before
 * complete, and cancel or a successful complete clears the entry.
 */
package com.alrivio.vpn

import android.content.Context
import android.net.Uri
import android.util.Base64

import java.security.SecureRandom

import org.json.JSONObject

object AndroidBrowserAuth {

    /**
     * Both helpers use URL-safe, unpadded, unwrapped Base64 so keys fit in query parameters, and
     * their flags must stay matched.
     */
    private fun encode(bytes: ByteArray): String = Base64.encodeToString(
        bytes,
        Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
    )

    private fun decode(text: String): ByteArray = Base64.decode(
        text,
        Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
    )

    suspend fun start(context: Context, provider: String): String {
        require(provider in setOf("yandex", "vk"))
        // Any earlier pending sign-in is cancelled before the new entry replaces it.
        AndroidSessionStore.cancelPending()
        val keys = BrowserAuthCrypto.generate()
        val state = ByteArray(32)
        SecureRandom().nextBytes(state)
        // The 32 random bytes become 64 lowercase hex characters.
        val stateHex = state.joinToString("") { "%02x".format(it) }
        AndroidSessionStore.saveBrowserPending(
            context,
            JSONObject()
                .put("state", stateHex)
                .put("provider", provider)
                .put("privateKey", encode(keys.private.encoded))
                .put("expires", System.currentTimeMillis() + 10 * 60 * 1000L),
        )
        // Only the public key goes into the URI; the private key stays in the pending entry. The
        // login site signs in with the provider and returns to the app's callback.
        val callback = Uri.parse("vihtvpn://auth/callback").buildUpon()
            .appendQueryParameter("state", stateHex)
            .appendQueryParameter("pk", encode(keys.public.encoded))
            .appendQueryParameter("app", context.packageName)
            .build()
            .toString()
        return Uri.parse("https://login-site.example/authorize").buildUpon()
            .appendQueryParameter("provider", provider)
            .appendQueryParameter("callback", callback)
            .build()
            .toString()
    }

    suspend fun cancel(context: Context) {
        AndroidSessionStore.cancelPending()
        AndroidSessionStore.saveBrowserPending(context, null)
    }

    suspend fun complete(context: Context, uri: Uri): Pair<String, String> {
        // Rejects anything but the app's own callback URI, and very long URIs, before any
        // parameter is read.
        require(uri.scheme == "vihtvpn" && uri.host == "auth" && uri.path == "/callback" && uri.toString().length < 30_000)
        val pending = AndroidSessionStore.loadBrowserPending(context) ?: error("Начните вход заново в приложении")
        val state = uri.getQueryParameter("state") ?: error("Нет подтверждения входа")
        // A state mismatch, or an expiry at or before now, fails with IllegalArgumentException
        // through require(false).
        if (state != pending.getString("state") || pending.getLong("expires") <= System.currentTimeMillis()) {
            require(false) { "Время входа истекло. Начните вход заново." }
        }
        val privateKey = decode(pending.getString("privateKey"))
        val encryptedKey = decode(uri.getQueryParameter("key") ?: error("Нет ключа входа"))
        val iv = decode(uri.getQueryParameter("iv") ?: error("Нет подтверждения входа"))
        val data = decode(uri.getQueryParameter("payload") ?: error("Нет данных входа"))
        val payload = BrowserAuthCrypto.decrypt(privateKey, encryptedKey, iv, data, state)
        val session = JSONObject(payload)
        val provider = pending.getString("provider")
        // optString does not throw when refresh_token is absent, unlike getString for token.
        val token = AndroidSessionStore.accept(
            context,
            session.getString("token"),
            session.optString("refresh_token"),
            provider,
        )
        // The entry is cleared only after accept returns, so an earlier failure leaves it in place
        // until it expires.
        AndroidSessionStore.saveBrowserPending(context, null)
        return token to provider
    }
}
