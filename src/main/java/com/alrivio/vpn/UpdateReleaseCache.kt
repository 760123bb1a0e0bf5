/*
 * Converts update releases to JSON strings and back, screening each restored result. decode parses
 * the JSON and keeps a release only if trusted accepts it and it is newer than the current
 * version. Any failure yields null.
 */
package com.alrivio.vpn

import java.net.URI

import org.json.JSONObject

object UpdateReleaseCache {
    fun encode(release: UpdateRelease): String = JSONObject()
        .put("version", release.version)
        .put("url", release.apkUrl)
        .put("page", release.releaseUrl)
        .put("notes", release.releaseNotes)
        .put("sha", release.apkSha256)
        .put("size", release.apkSizeBytes)
        .toString()

    /**
     * A URI parse error makes this false. The link must also match one of two fixed host and path
     * patterns.
     */
    fun trusted(release: UpdateRelease): Boolean = runCatching {
        val uri = URI(release.apkUrl)
        val path = uri.path
        // Paths with dot segments fail here, e.g. "/a/../b.apk" normalizes to "/b.apk".
        val pathSafe = uri.normalize().path == path
        // Requires exactly 64 hex characters; null fails.
        val checksumValid = release.apkSha256?.matches(Regex("[a-fA-F0-9]{64}")) == true
        uri.scheme == "https" && uri.userInfo == null && uri.port in setOf(-1, 443) && pathSafe &&
            release.apkSizeBytes > 0 && checksumValid &&
            (
                (
                    uri.host == "updates.example" &&
                        path.matches(Regex("/download/ExampleVPN-Android-[A-Za-z0-9.-]+\\.apk"))
                    ) ||
                    uri.host == "github.com" &&
                    path.startsWith("/example-dev/example-vpn-android/releases/download/")
                )
    }.getOrDefault(false)

    fun decode(value: String?, current: String): UpdateRelease? = runCatching {
        // The return leaves decode itself, since runCatching is inline.
        if (value == null) return null
        val json = JSONObject(value)
        UpdateRelease(
            json.getString("version"),
            json.getString("url"),
            json.optString("page"),
            json.optString("notes"),
            json.getString("sha"),
            json.getLong("size")
        )
            .takeIf(::trusted)
            ?.takeIf { UpdateChecker.isNewerVersion(it.version, current) }
    }.getOrNull()
}
