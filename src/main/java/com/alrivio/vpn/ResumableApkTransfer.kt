/*
 * Downloads a file of known size in ranged HTTP chunks, appending to whatever is already on disk
 * so an interrupted transfer resumes from the current file length. Each loop pass opens a fresh
 * connection through the caller's factory and reports it via activeConnection. It then checks the
 * status and Content-Range and streams the body while checking for coroutine cancellation.
 * Transient failures (IOException, 408, 429, 5xx) are retried after growing pauses, while
 * InvalidResponse aborts at once. Any throwable that escapes disconnects the connection and clears
 * the reported one.
 */
package com.alrivio.vpn

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

object ResumableApkTransfer {
    private class InvalidResponse(message: String) : IOException(message)

    suspend fun download(
        file: File,
        size: Long,
        open: () -> HttpURLConnection,
        activeConnection: (HttpURLConnection?) -> Unit = {},
        chunkBytes: Long = 4L * 1024 * 1024,
        pause: suspend (Long) -> Unit = ::delay
    ) {
        require(size > 0 && chunkBytes > 0)
        // A file longer than the expected size cannot be a valid prefix, so it is deleted and the
        // download restarts from zero.
        if (file.length() > size && !file.delete()) error("Не удалось очистить неполный APK")
        var connection: HttpURLConnection? = null; var networkRetries = 0; var totalNetworkRetries = 0
        try {
            while (file.length() < size) {
                currentCoroutineContext().ensureActive()
                // Requests one inclusive chunk: for example, a 10 MiB size with the default 4 MiB
                // chunk gives 0-4194303, then 4194304-8388607, then 8388608-10485759.
                val start = file.length(); val end = minOf(size - 1, start + chunkBytes - 1)
                try {
                    val c = open(); connection = c; activeConnection(c)
                    c.connectTimeout = 15_000; c.readTimeout = 30_000; c.useCaches = false
                    c.setRequestProperty("Accept-Encoding", "identity"); c.setRequestProperty("Range", "bytes=$start-$end")
                    val code = c.responseCode
                    if (code !in setOf(200, 206)) {
                        if (code == 408 || code == 429 || code >= 500) throw IOException("Сервер загрузки временно недоступен: HTTP $code")
                        throw InvalidResponse("Сервер загрузки отклонил запрос: HTTP $code")
                    }
                    // expected and written are absolute file positions when appending, byte counts otherwise
                    val resume = code == 206 && start > 0; val expected: Long
                    if (code == 206) {
                        val match = Regex("""bytes (\d+)-(\d+)/(\d+)""", RegexOption.IGNORE_CASE).matchEntire(c.getHeaderField("Content-Range")?.trim().orEmpty())
                            ?: throw InvalidResponse("Сервер не подтвердил диапазон загрузки")
                        val got = match.groupValues; val actualEnd = got[2].toLong()
                        // Content-Range must start at the requested offset, end inside the
                        // requested window (it may be shorter), and report the same total size.
                        if (got[1].toLong() != start || actualEnd !in start..end || got[3].toLong() != size) throw InvalidResponse("Сервер вернул другой диапазон или размер APK")
                        expected = actualEnd + 1
                    } else expected = size
                    var written = if (resume) start else 0L
                    c.inputStream.use { input ->
                        FileOutputStream(file, resume).use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                currentCoroutineContext().ensureActive(); val read = input.read(buffer); if (read < 0) break
                                currentCoroutineContext().ensureActive(); written += read
                                // The check comes before the write, so surplus bytes never reach
                                // the file.
                                if (written > expected) throw InvalidResponse("Сервер прислал лишние данные APK")
                                output.write(buffer, 0, read)
                            }
                        }
                    }
                    // A short body leaves the received data on disk, so the retry resumes from the
                    // new file length.
                    if (written != expected) throw IOException("Соединение прервано; загруженная часть сохранена")
                    c.disconnect(); activeConnection(null); connection = null; networkRetries = 0
                } catch (error: InvalidResponse) {
                    throw error
                } catch (error: IOException) {
                    currentCoroutineContext().ensureActive()
                    // networkRetries resets after each completed chunk, while totalNetworkRetries
                    // never does; pauses run 1 s, 2 s, 4 s before the per-chunk limit of three
                    // ends the download.
                    if (networkRetries >= 3 || totalNetworkRetries >= 11) throw IOException("Не удалось возобновить загрузку после нескольких попыток. ${error.message}", error)
                    pause(minOf(4_000L, 1_000L shl networkRetries)); networkRetries++; totalNetworkRetries++
                    connection?.disconnect(); activeConnection(null); connection = null
                }
            }
        } catch (error: Throwable) { connection?.disconnect(); activeConnection(null); throw error }
    }
}
