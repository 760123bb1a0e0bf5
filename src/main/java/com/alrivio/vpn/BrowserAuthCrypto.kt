package com.alrivio.vpn

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

/**
 * The login site seals the payload with a fresh AES-256 key (AES-GCM, AAD = state) and seals that
 * key to the app's RSA public key with OAEP (SHA-256, MGF1 SHA-256).
 */
object BrowserAuthCrypto {
    fun generate(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    fun decrypt(privateKey: ByteArray, encryptedKey: ByteArray, iv: ByteArray, data: ByteArray, state: String): String {
        require(iv.size == 12) { "Неверные данные входа" }
        val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(privateKey))
        val rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
        rsa.init(Cipher.DECRYPT_MODE, key,
            OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
        val aesKey = rsa.doFinal(encryptedKey)
        require(aesKey.size == 32) { "Неверные данные входа" }
        val aes = Cipher.getInstance("AES/GCM/NoPadding")
        aes.init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, iv))
        aes.updateAAD(state.toByteArray(Charsets.UTF_8))
        return String(aes.doFinal(data), Charsets.UTF_8)
    }
}
