package com.alrivio.vpn

import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

object UpdateChecker {
    @Throws(IOException::class, JSONException::class)
    fun getLatestRelease(): UpdateRelease {
        val response = VihtHttp.request(
            "https://updates.example/android/latest.json",
            "GET",
            mapOf(
                "Accept" to "application/json",
                "User-Agent" to "ExampleVPN-Android/2.0.1.29",
            ),
        )
        if (response.status !in 200..299) throw IOException("Сервер обновлений ответил HTTP ${response.status}")
        val json = JSONObject(response.body)
        // A missing checksum stays null and a missing size stays 0, so UpdateReleaseCache.trusted
        // rejects such a release.
        return UpdateRelease(
            json.getString("version"),
            json.getString("url"),
            json.optString("page"),
            json.optString("notes"),
            json.optString("sha256").takeIf(String::isNotBlank),
            json.optLong("size", 0L)
        )
    }

    /**
     * Compares dotted versions part by part as numbers, so "2.0.1.30" is newer than "2.0.1.29"
     * and "2.1" equals "2.1.0". Non-digit characters in a part are ignored.
     */
    fun isNewerVersion(a: String, b: String): Boolean {
        val left = parts(a)
        val right = parts(b)
        for (index in 0 until maxOf(left.size, right.size)) {
            val x = left.getOrElse(index) { 0L }
            val y = right.getOrElse(index) { 0L }
            if (x != y) return x > y
        }
        return false
    }

    private fun parts(version: String): List<Long> = version.trim().removePrefix("v").split('.')
        .map { part -> part.filter(Char::isDigit).take(18).toLongOrNull() ?: 0L }
}
