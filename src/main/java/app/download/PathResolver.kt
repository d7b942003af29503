/*
 * Content uris are tried in two steps: the DATA column's path is used when that file can be read,
 * and otherwise the content is copied into the cache folder "picked". Any exception along the way
 * yields null.
 */
package app.download

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File

/**
 * Turns a picked or captured uri into a file path. A content uri without a readable file path is
 * copied into the cache folder first.
 */
class PathResolver {
    fun resolve(context: Context, uri: Uri): String? {
        return try {
            if (uri.scheme == "file") return uri.path
            var name: String? = null
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                    val path = if (data >= 0) cursor.getString(data) else null
                    // A path the app cannot read falls through to the copy below rather than being
                    // returned.
                    if (path != null && File(path).canRead()) return path
                    val display = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (display >= 0) name = cursor.getString(display)
                }
            }
            val folder = File(context.cacheDir, "picked").apply { mkdirs() }
            // With no display name, the copy is named by the current time in milliseconds; an
            // existing file of that name is overwritten.
            val target = File(folder, name ?: "picked_${System.currentTimeMillis()}")
            val input = context.contentResolver.openInputStream(uri) ?: return null
            input.use { stream -> target.outputStream().use { stream.copyTo(it) } }
            target.absolutePath
        } catch (e: Exception) {
            null
        }
    }
}
