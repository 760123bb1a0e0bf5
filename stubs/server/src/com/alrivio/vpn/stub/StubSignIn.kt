/*
 * Stand-in, not the real service: the tokens of the stub server (HS256 JWTs with sub and exp) and
 * the stand-in login site's sealed reply (RSA-OAEP SHA-256 sealed AES-256-GCM key, AAD = state).
 */
package com.alrivio.vpn.stub

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object StubJwt {
    private val secret = "stub-server-signing-key".toByteArray()
    private val encoder = Base64.getUrlEncoder().withoutPadding()

    fun sign(sub: String, exp: Long): String {
        val header = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = encoder.encodeToString(JSONObject().put("sub", sub).put("exp", exp)
            .put("iat", System.currentTimeMillis() / 1000).put("role", "authenticated")
            .put("jti", java.util.UUID.randomUUID().toString()).toString().toByteArray())
        return "$header.$payload.${encoder.encodeToString(mac("$header.$payload"))}"
    }

    /** The subject of a well-signed, unexpired token the server has not rejected; else null. */
    fun subject(token: String): String? = runCatching {
        val parts = token.split('.')
        if (parts.size != 3 || token in StubServer.rejected) return null
        if (!MessageDigest.isEqual(Base64.getUrlDecoder().decode(parts[2]), mac("${parts[0]}.${parts[1]}"))) return null
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
        if (claims.getLong("exp") * 1000 <= System.currentTimeMillis()) return null
        claims.getString("sub")
    }.getOrNull()

    private fun mac(text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(text.toByteArray())
}

object StubSeal {
    private val encoder = Base64.getUrlEncoder().withoutPadding()

    /**
     * Seals [payload] to [publicKey] (X.509 SPKI, URL-safe base64 without padding): a fresh
     * AES-256 key wrapped with RSA-OAEP (SHA-256, MGF1 SHA-256), the payload in AES-GCM with a
     * 12-byte IV, a 128-bit tag and AAD = state. Returns key, iv, payload in URL-safe base64.
     */
    fun seal(publicKey: String, state: String, payload: String): Map<String, String> {
        val rsaKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getUrlDecoder().decode(publicKey)))
        val aesKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val wrap = Cipher.getInstance("RSA/ECB/OAEPPadding")
        wrap.init(Cipher.ENCRYPT_MODE, rsaKey, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val gcm = Cipher.getInstance("AES/GCM/NoPadding")
        gcm.init(Cipher.ENCRYPT_MODE, aesKey, GCMParameterSpec(128, iv))
        gcm.updateAAD(state.toByteArray(Charsets.UTF_8))
        return mapOf(
            "key" to encoder.encodeToString(wrap.doFinal(aesKey.encoded)),
            "iv" to encoder.encodeToString(iv),
            "payload" to encoder.encodeToString(gcm.doFinal(payload.toByteArray(Charsets.UTF_8))),
        )
    }
}
