/*
 * Extension functions on WeePermissionPlugin answer Flutter method-channel calls. They check and
 * request camera and storage permissions by Android version, delete or list files in a folder, and
 * start downloads that report through the plugin's event sink. They also open the app's settings
 * page and write bytes to a content URI. Several dereference the plugin's activity with !!, so
 * they throw when no activity is attached. Download callbacks switch to the main thread before
 * sending events, and each task enters the shared downloads list under its lock before it runs.
 */
package app.download

import android.Manifest
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.net.Uri.fromParts
import android.os.Build
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.util.Log

import androidx.core.content.ContextCompat

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.File
import java.time.ZoneId
import java.util.TimeZone

    /**
     * Checks against the attached activity rather than appContext, so it throws if no activity is
     * attached.
     */
    fun WeePermissionPlugin.hasCameraPermission(): Boolean {
    return ContextCompat.checkSelfPermission(
            activity!!,
            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
}

    /**
     * Storage counts as granted when any one version-appropriate permission is granted. For
     * example, on Android 14 a user who allowed only selected photos passes through
     * READ_MEDIA_VISUAL_USER_SELECTED. READ_EXTERNAL_STORAGE is checked on every version as the
     * last alternative.
     */
    fun WeePermissionPlugin.hasStoragePermission(): Boolean {
    val sdkInt = Build.VERSION.SDK_INT
    return (sdkInt >= Build.VERSION_CODES.TIRAMISU && (ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.READ_MEDIA_IMAGES
        ) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.READ_MEDIA_VIDEO
        ) == PackageManager.PERMISSION_GRANTED))
            || (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
        ) == PackageManager.PERMISSION_GRANTED)
            || ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
}

    /**
     * Deletes each direct entry of folder whose name is not in excepts; names must match exactly,
     * extension included. A missing argument or a null listFiles result throws inside the try and
     * is only logged, so the caller gets no signal.
     */
    fun WeePermissionPlugin.cleanFolder(call: MethodCall) {
    try {
        val folder = call.argument<String>("folder")!!
        val excepts = call.argument<List<String>>("excepts")!!
        val folderFile = File(folder)
        if (folderFile.exists()) {
            val folderFiles = folderFile.listFiles()
            Log.e("CleanTrash", "Folder has ${folderFiles!!.size} files")
            for (file in folderFiles) {
                // The result of delete is ignored, and File.delete does not remove a non-empty
                // subdirectory.
                if (!excepts.contains(file.name)) file.delete()
            }
        }
    } catch (e: java.lang.Exception) {
        Log.e("Clean Folder", "Error clean folder")
        e.printStackTrace()
    }
}

    /**
     * Deletes each direct entry whose extension appears in ext. Entries in ext are written without
     * the dot, because File.extension excludes it.
     */
    fun WeePermissionPlugin.cleanFolderByExtension(call: MethodCall) {
    try {
        val folder = call.argument<String>("folder")!!
        val ext = call.argument<List<String>>("ext")!!
        val folderFile = File(folder)
        if (folderFile.exists()) {
            val folderFiles = folderFile.listFiles()
            for (file in folderFiles!!) {
                // Only the part after the last dot is compared, so "a.tar.gz" is checked as "gz".
                if (ext.contains(file.extension)) file.delete()
            }
        }
    } catch (e: java.lang.Exception) {
        Log.e("Clean Folder", "Error clean folder")
        e.printStackTrace()
    }
}

    /**
     * Arguments are read on the calling thread, so a missing one throws here before any coroutine
     * starts; the task itself is built and run on the IO dispatcher.
     */
    fun WeePermissionPlugin.downloadFile(call: MethodCall) {
    val eventName = call.argument<String>("eventName")!!
    val folder = call.argument<String>("folder")!!
    val url = call.argument<String>("url")!!
    val fileName = call.argument<String>("fileName")!!
    GlobalScope.launch {
        withContext(Dispatchers.IO) {
            val downloadTask: DownloadTask = DownloadTask(
                url, folder, fileName,
                {
                    // Progress events are delivered on the main thread
                    withContext(Dispatchers.Main) {
                        eventSink?.success(DownloadEvent(url, DownloadStatus.PROGRESS, it).toMap())
                    }
                },
                { success: Boolean, taskUrl: String ->
                    withContext(Dispatchers.Main) {
                        eventSink?.success(
                            DownloadEvent(
                                url, if (success) DownloadStatus.DONE
                                else DownloadStatus.ERROR, 100.0
                            ).toMap()
                        )
                    }
                    cancelDownload(taskUrl)
                })
            // A task starts only if downloads holds no equal task. Otherwise the request is
            // dropped after logging. Downloads run on several threads, so the list is locked.
            if (synchronized(downloads) { !downloads.contains(downloadTask) && downloads.add(downloadTask) }) {
                downloadTask.download()
            } else {
                Log.e("AppDownload", "Has contain download task")
            }
        }
    }
}

    // Returns the file names of the folder, newest first
    fun WeePermissionPlugin.listFilesByModified(call: MethodCall): List<String>{
    // The raw argument must be the folder path string itself, not a map. A path that is not a
    // directory yields an empty list.
    val folder = call.arguments as String
    val path = File(folder)
    if (path.isDirectory) {
        val fileList: Array<File> = path.listFiles()!!
        // sortByDescending is stable, so files with equal modification times keep the order
        // listFiles gave them.
        fileList.sortByDescending { it.lastModified() }
        return fileList.map { it.name }
    }
    return emptyList()
}

    fun WeePermissionPlugin.getTimeZoneId(): String {
    // ZoneId needs API 26, so older devices fall back to java.util.TimeZone; both return region
    // IDs of the same form.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ZoneId.systemDefault().id else TimeZone.getDefault().id
}

    fun WeePermissionPlugin.getPathFromUri(call: MethodCall): String? {
    val subFolder = call.arguments as String
    // Passes the activity and the raw string argument straight to getSubFolderPath and returns its
    // result unchanged.
    return getSubFolderPath(activity!!, subFolder)
}

    fun WeePermissionPlugin.openAppSettings() {
    val intent = Intent(
        ACTION_APPLICATION_DETAILS_SETTINGS
    )
    intent.addFlags(FLAG_ACTIVITY_NEW_TASK)
    // The package scheme with the app's own package name makes the settings screen open on this
    // app's details page.
    val uri = fromParts(
        "package",
        activity!!.packageName, null
    )
    intent.data = uri
    activity!!.startActivity(intent)
}

    /**
     * Uses the same version tiers as hasStoragePermission. The user's answer arrives in the
     * activity's permission callback tagged with storageRequestCode, which ties it to this
     * request.
     */
    fun WeePermissionPlugin.requestStoragePermissions() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        activity!!.requestPermissions(
            arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
            ),
            storageRequestCode
        )
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        activity!!.requestPermissions(
            arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
            ),
            storageRequestCode
        )
    } else {
        activity!!.requestPermissions(
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ),
            storageRequestCode
        )
    }
}

    /**
     * A BitmapDrawable returns its own bitmap. Any other drawable is drawn onto a new ARGB_8888
     * bitmap over a white background, so transparent areas come out white. Its size comes from the
     * bounds, or from the intrinsic size when the bounds are empty; createBitmap throws if either
     * side is not positive.
     */
    fun Drawable.drawableToBitmap(): Bitmap {
    if (this is BitmapDrawable) {
        return bitmap
    }

    val bitmap = Bitmap.createBitmap(
        if (bounds.isEmpty) intrinsicWidth else bounds.width(),
        if (bounds.isEmpty) intrinsicHeight else bounds.height(),
        Bitmap.Config.ARGB_8888
    )
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    // Stretches the drawable to the whole bitmap, and leaves the drawable with these bounds after
    // the call.
    setBounds(0, 0, canvas.width, canvas.height)
    draw(canvas)
    return bitmap
}

    /**
     * Writes the whole byte array to the URI and replies true. If parsing, opening or writing
     * throws, it replies false.
     */
    fun WeePermissionPlugin.writeContentToUri(
    call: MethodCall,
    result: MethodChannel.Result
) {
    val uri = call.argument<String>("uri")!!
    val data = call.argument<ByteArray>("data")!!
    Log.e("ALEXK", "Write content to URI $uri")
    try {
        val intentUri = Uri.parse(uri)
        val outputStream = activity!!.contentResolver.openOutputStream(
            intentUri
        )
        // use closes the stream even when write throws, and the catch then replies false.
        outputStream?.use {
            it.write(data)
        }
        result.success(true)
    } catch (e: java.lang.Exception) {
        Log.e("ALEXK", "Error write content to URI")
        e.printStackTrace()
        result.success(false)
    }
}
