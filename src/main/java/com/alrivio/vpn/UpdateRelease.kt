/*
 * Plain record describing one available app update and its APK.
 */
package com.alrivio.vpn

data class UpdateRelease(
    val version: String,
    val apkUrl: String,
    val releaseUrl: String,
    val releaseNotes: String,
    val apkSha256: String? = null,
    val apkSizeBytes: Long = 0
)
