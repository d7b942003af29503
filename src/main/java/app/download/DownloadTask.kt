/*
 * Streams an HTTP resource into a file in the given folder, reporting percent progress and a final
 * success flag through suspend callbacks. download runs the whole transfer on the calling
 * coroutine, while cancel may be called from another thread: it sets a volatile flag and
 * disconnects the shared connection, which ends the read loop. Once a cancel is seen, the result
 * callback is not called.
 */
package app.download

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

class DownloadTask(
    val url: String,
    private val folderSave: String,
    private val fileName: String,
    private val progress: suspend (Double) -> Unit,
    private val result: suspend (Boolean, String) -> Unit
) {

    /**
     * Opened by download and read by cancel; null until download opens it.
     */
    private var connection: HttpURLConnection? = null
    @Volatile
    private var cancelled = false

    fun cancel() {
        // Set before the disconnect, so the read that the disconnect breaks sees the cancel.
        cancelled = true
        connection?.disconnect()
    }

    suspend fun download() {
        val file = File(folderSave, fileName)
        if (!file.exists())
            file.createNewFile()
        else {
            file.delete()
        }

        var output: OutputStream? = null
        var input: InputStream? = null
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection!!.connect()
            // A non-200 status reports failure with the url before any byte is written.
            if (connection!!.responseCode != HttpURLConnection.HTTP_OK) {
                connection!!.disconnect()
                result(false, url)
                return
            }

            // contentLength is -1 when the server sends no length, and then no progress is
            // reported.
            val length = connection!!.contentLength
            input = connection!!.inputStream
            output = FileOutputStream(file)

            val data = ByteArray(4096)
            var progressDownload = 0.0
            var total: Long = 0

            var count: Int
            var startProgress = System.currentTimeMillis()
            // The loop ends at end of stream or once cancelled is seen; count holds the bytes from
            // this read.
            while (input.read(data).also { count = it } != -1 && !cancelled) {
                total += count.toLong()
                if (length > 0) {
                    val timeNow = System.currentTimeMillis()
                    // Report progress at most every 200 ms
                    if (timeNow - startProgress >= 200L) {
                        startProgress = System.currentTimeMillis()
                        // Percent of bytes received; for example, 1,048,576 of 4,194,304 bytes
                        // gives 25.0.
                        progressDownload = 100 * total.toDouble() / length
                        progress(progressDownload)
                    }
                }
                output.write(data, 0, count)
            }
            output.close()
            input.close()
            connection!!.disconnect()
            if (!cancelled) {
                result(true, url)
            }
        } catch (e: Exception) {
            try {
                output?.close()
                input?.close()
                // Deletes the partly written file.
                file.delete()
            } catch (ignored: IOException) {
            }

            connection?.disconnect()
            // A cancel breaks the read, and a cancelled download reports nothing.
            if (!cancelled) {
                result(false, url)
            }
        }
    }

    /**
     * Equality and hashCode both use only url, so they stay consistent in sets and maps.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DownloadTask

        if (url != other.url) return false

        return true
    }

    override fun hashCode(): Int {
        return url.hashCode()
    }

}
