package com.alrivio.vpn

import java.io.File

/**
 * Status uses the DownloadManager.STATUS_* values (pending 1, running 2, paused 4, successful 8,
 * failed 16); apkFile is set only once the download is complete.
 */
data class UpdateDownloadState(
    val status: Int,
    val progress: Int,
    val apkFile: File?,
    val downloadedBytes: Long,
    val totalBytes: Long
)
