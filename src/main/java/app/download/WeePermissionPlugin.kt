/*
 * Bridges a Flutter app to Android runtime permissions, image picking, camera capture, document
 * export, screen orientation and app metadata over the "wee_permission" method channel, and keeps
 * the sink of the "WeePermissionDownload" event channel. Dart calls arrive in onMethodCall: plain
 * queries answer through the call's result, while permission requests and launched activities
 * answer later by invoking a named method back on the same channel from onRequestPermissionsResult
 * or onActivityResult. Those callbacks fire only after onAttachedToActivity has stored the
 * activity and registered this object as a listener, and each request code ties a launch to its
 * reply. Per-permission asked and denied flags live as long as the plugin and decide the 0, 1 or 2
 * result codes, and the downloads list is shared with cancelDownload, which locks on it.
 */
package app.download

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class WeePermissionPlugin : FlutterPlugin, MethodChannel.MethodCallHandler,
        ActivityAware, PluginRegistry.RequestPermissionsResultListener, EventChannel.StreamHandler,
        PluginRegistry.ActivityResultListener {
    private lateinit var channel: MethodChannel
    lateinit var appContext: Context

    /**
     * Reports a multi-pick that stopped at a clip item with no URI; Dart receives plain null, the
     * same value sent for a cancel, no data or an unresolvable path, so it cannot tell these cases
     * apart.
     */
    private fun replyPickNoUriItem() {
        channel.invokeMethod(
                "pickImageResult",
                null
        )
    }

    private fun replyPickNoPathItem() {
        channel.invokeMethod(
                "pickImageResult",
                null
        )
    }

    /**
     * Sends every resolved path of a multi-pick in clip order as one list.
     */
    private fun replyPickList(paths: List<String>) {
        channel.invokeMethod(
                "pickImageResult",
                paths
        )
    }

    private fun replyPickNoPathSingle() {
        channel.invokeMethod(
                "pickImageResult",
                null
        )
    }

    /**
     * A single pick is wrapped in a one-element list so Dart always receives a list or null,
     * whether one or several images were chosen.
     */
    private fun replyPickPath(path: String) {
        channel.invokeMethod(
                "pickImageResult",
                listOf(path)
        )
    }

    private fun replyPickCancelled() {
        channel.invokeMethod(
                "pickImageResult",
                null
        )
    }

    /**
     * The path may be null when the captured URI can't be resolved, so Dart can receive a list
     * holding null rather than null itself.
     */
    private fun replyCameraPath(path: String?) {
        channel.invokeMethod(
                "pickImageResult",
                listOf(path)
        )
    }

    /**
     * From Q on, the folder reply is a content URI string returned by the create-document screen
     * rather than a file path.
     */
    private fun replyFolderUri(uri: Uri) {
        channel.invokeMethod(
                "getExternalDocumentFolderResult",
                uri.toString()
        )
    }

    private fun replyFolderNull() {
        channel.invokeMethod(
                "getExternalDocumentFolderResult",
                null
        )
    }

    private fun replyPickNoData() {
        channel.invokeMethod(
                "pickImageResult",
                null
        )
    }

    /**
     * Up to P, the folder reply is the absolute path of the public Documents directory.
     */
    private fun replyFolderPath(file: File) {
        channel.invokeMethod(
                "getExternalDocumentFolderResult",
                file.absolutePath
        )
    }

    /**
     * Set only by the attach callbacks and cleared on detach; branches that use !! on it need an
     * attached activity at call time.
     */
    var activity: FlutterActivity? = null
        private set

    /**
     * Each asked flag turns true after the first result for its permission, and each denied flag
     * records an earlier permanent denial; together they pick between 0 and 2 in
     * onRequestPermissionsResult.
     */
    private var storagePermissionAsked = false
    private var cameraPermissionAsked = false
    private var microphonePermissionAsked = false
    private var notificationPermissionAsked = false
    private var externalStoragePermissionAsked = false
    private var storagePermissionDenied = false
    private var cameraPermissionDenied = false
    private var microphonePermissionDenied = false
    private var notificationPermissionDenied = false
    private var externalStoragePermissionDenied = false
    /**
     * The request codes are distinct so the shared result callbacks can tell which request or
     * launch a reply belongs to.
     */
    val storageRequestCode = 1996
    private val cameraRequestCode = 1997
    private val microphoneRequestCode = 1998
    private val notificationRequestCode = 1999
    private val externalStorageRequestCode = 2000
    private val documentRequestCode = 2001
    private val cameraCaptureRequestCode = 2002
    /**
     * Set when a camera capture starts and read when its result returns; it is never cleared, so
     * it always holds the most recent capture target.
     */
    private var pendingCameraUri: Uri? = null
    private val pickRequestCode = 2003

    /**
     * The channel is lateinit, so every reply helper depends on this having run first.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        appContext = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "wee_permission")
        channel.setMethodCallHandler(this)
        val eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "WeePermissionDownload")
        eventChannel.setStreamHandler(this)

    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    /**
     * Branches that start a permission request or an activity never call result; their outcome
     * reaches Dart later as a separate channel invocation.
     */
    @Throws(IOException::class)
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "checkCameraPermission" -> result.success(hasCameraPermission())
            "checkStoragePermission" -> result.success(hasStoragePermission())
            "requestCameraPermission" ->
                activity!!.requestPermissions(
                        arrayOf(Manifest.permission.CAMERA),
                        cameraRequestCode
                )
            "checkMicrophonePermission" ->
                result.success(
                        ContextCompat.checkSelfPermission(
                                activity!!,
                                Manifest.permission.RECORD_AUDIO
                        ) == PackageManager.PERMISSION_GRANTED
                )
            "requestWriteFileToExternalStorage" -> {
                // Below Q the legacy read and write storage permissions are requested together;
                // from Q on no request is made and 1, the granted code, is sent at once.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    activity!!.requestPermissions(
                            arrayOf(
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            ),
                            externalStorageRequestCode
                    )
                } else {
                    channel.invokeMethod(
                            "externalStorageResult",
                            1
                    )
                }
            }
            "pickImage" -> {
                // A missing fromCamera opens the gallery picker, and a missing count becomes 0,
                // which selects the single-image picker.
                val fromCamera = call.argument<Boolean>("fromCamera") ?: false
                val count = call.argument<Int>("count") ?: 0
                Log.e("DEVXYPick", "Pickcc $fromCamera $count")
                if (!fromCamera) {
                    val act = activity
                    if (act != null) {
                        val options = PickVisualMediaRequest.Builder()
                                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly)
                                .build()
                        // count is the picker's selection limit, so count 3 allows up to three
                        // images while 0 or 1 gives the single picker.
                        val intent = if (count > 1) {
                            ActivityResultContracts.PickMultipleVisualMedia(count).createIntent(act, options)
                        } else {
                            ActivityResultContracts.PickVisualMedia().createIntent(act, options)
                        }
                        // Launching through the activity routes the outcome to onActivityResult
                        // under pickRequestCode; with no activity attached nothing is launched and
                        // Dart gets no reply.
                        act.startActivityForResult(intent, pickRequestCode)
                    }
                } else {
                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    // createTempFile also adds a random part to the prefix, so two captures in the
                    // same second still get separate files.
                    val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                    val photo = File.createTempFile(
                            "JPEG_" + timeStamp + "_",
                            ".jpg",
                            appContext.cacheDir
                    )
                    // The authority must match a FileProvider declared for the app with this
                    // suffix, otherwise getUriForFile throws IllegalArgumentException.
                    pendingCameraUri = FileProvider.getUriForFile(
                            appContext,
                            appContext.packageName + ".wee_permission_share_file_provider",
                            photo
                    )
                    // The camera app writes the photo into this URI and its result intent carries
                    // no image, so the result handler resolves pendingCameraUri instead.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraUri)
                    activity?.startActivityForResult(intent, cameraCaptureRequestCode)
                }
            }
            "getFileInFolder" -> {
                result.success(listFilesByModified(call))
            }
            "cleanFileInFolder" -> {
                cleanFolder(call)
            }
            "cleanTypeInFolder" -> {
                cleanFolderByExtension(call)
            }
            "setOrientation" -> {
                // The argument must be a String or the cast throws; strings other than the three
                // listed leave the orientation unchanged.
                when (call.arguments as String) {
                    "both" -> activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                    "portrait" -> activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    "landscape" -> activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
            }
            "requestMicrophonePermission" -> {
                activity!!.requestPermissions(
                        arrayOf(Manifest.permission.RECORD_AUDIO),
                        microphoneRequestCode
                )
            }
            "requestStoragePermission" -> {
                requestStoragePermissions()
            }
            "cancelDownload" -> {
                cancelDownload(call.arguments as String)
            }
            "getCacheFolder" -> {
                // The trailing slash lets Dart append a file name directly.
                result.success(appContext.cacheDir.absolutePath + "/")
            }
            "getSdkInt" -> {
                result.success(Build.VERSION.SDK_INT)
            }
            "getTimeZone" -> {
                result.success(getTimeZoneId())
            }
            "requestNotificationPermission" -> {
                // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions
                // report 1 without asking.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    activity!!.requestPermissions(
                            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                            notificationRequestCode
                    )
                } else {
                    channel.invokeMethod("notificationPermissionResult", 1)
                }
            }
            "checkNotificationPermission" -> {
                val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ContextCompat.checkSelfPermission(activity!!, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                } else {
                    true // Always true for API < 33
                }
                // The answer goes out as a "notificationPermission" invocation carrying 1 or 0,
                // not through result.
                channel.invokeMethod("notificationPermission", if (granted) 1 else 0)
            }
            "shareImage" -> {

            }
            "openMyAppGooglePlay" -> {
                // The market scheme is tried first; if no app handles it, startActivity throws
                // ActivityNotFoundException and the catch opens the store's web page for the same
                // package. FLAG_ACTIVITY_NEW_TASK is added to both launches.
                try {
                    activity?.let {
                        it.startActivity(
                                Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=${appContext.packageName}")
                                )
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                } catch (_: Exception) {
                    activity?.let {
                        it.startActivity(
                                Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=${appContext.packageName}")
                                )
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                }
            }
            "hasFlashlight" -> {
                result.success(appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
            }
            "openAppSetting" -> {
                openAppSettings()
            }
            "downloadFile" -> {
                downloadFile(call)
            }
            "writeContentToUri" -> {
                writeContentToUri(call, result)
            }
            "checkExifImage" -> {
                // The path argument is required; a missing one makes !! throw before EXIF is read.
                val path = call.argument<String>("path")!!
                result.success(readExifRotation(path))
            }
            "openUrl" -> {
                val uri: Uri = Uri.parse(call.arguments as String)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                activity?.startActivity(intent)
            }
            "canWriteFileToExternalStorage" -> {
                // From Q on, writing is treated as always allowed and true is returned without
                // checking any permission.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    result.success(hasStoragePermission())
                } else {
                    result.success(true)
                }
            }
            "getExternalDocumentFolder" -> {
                val fileName: String = call.arguments as String
                // Up to P the public Documents directory is used directly and mkdir creates only
                // its last level; from Q on a create-document screen for a PDF named fileName
                // opens and the chosen URI arrives in onActivityResult.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    val exportDir: File =
                            Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_DOCUMENTS
                            )
                    if (!exportDir.exists()) {
                        exportDir.mkdir()
                    }

                    // Channel invocations are posted to the UI thread, as the platform channel
                    // requires.
                    activity?.runOnUiThread{
                        replyFolderPath(exportDir)
                    }
                } else {
                    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    intent.type = "application/pdf"
                    intent.putExtra(Intent.EXTRA_TITLE, fileName)
                    val act = activity
                    act?.startActivityForResult(intent, documentRequestCode)
                }
            }
            "getWorkingDir" -> {
                result.success(getPathFromUri(call))
            }
            "getAppIcon" -> {
                // The icon is flattened to JPEG at quality 80; JPEG carries no alpha, so
                // transparent areas of the icon are not kept.
                val icon = appContext.applicationInfo.loadIcon(appContext.packageManager)
                val bitmap = icon.drawableToBitmap()
                val outputStream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
                val imageBytes = outputStream.toByteArray()
                result.success(imageBytes)
            }
            "getAppName" -> {
                result.success(appContext.applicationInfo.loadLabel(appContext.packageManager).toString())
            }
        }
    }

    /**
     * The cast requires the host to be a FlutterActivity. Registering the listeners is what lets
     * permission and activity results reach this plugin.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity as FlutterActivity
        binding.addRequestPermissionsResultListener(this)
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    /**
     * Listeners are added again because the activity is rebuilt after a configuration change.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity as FlutterActivity
        binding.addActivityResultListener(this)
        binding.addRequestPermissionsResultListener(this)
    }

    /**
     * getDir creates the directory in the app's private storage if it is absent; the trailing
     * slash lets callers append names.
     */
    fun getSubFolderPath(context: Context, subFolder: String): String {
        return context.getDir(subFolder, Context.MODE_PRIVATE).absolutePath + "/"
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    // Each result reports 1 when granted, otherwise 0 or 2 depending on earlier denials
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ): Boolean {
        // An empty grantResults array is returned unclaimed and sends no reply to Dart.
        Log.e("DEVXY", "onRequestPermissionsResult $requestCode  $grantResults $permissions")
        if (grantResults.isEmpty()) return false
        // Worked example: first request, user denies and a rationale is now due, so the result is
        // 0. Second request, user picks do not ask again, so there is no rationale and the
        // permission was asked before but not marked denied: it is marked denied and the result is
        // still 0. Third request, the system denies at once, denied is already set, so the result
        // is 2. A denial without rationale on the very first result gives 2 straight away.
        if (requestCode == storageRequestCode) {
            var result = 0
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                result = 1
            } else if (!activity!!.shouldShowRequestPermissionRationale(permissions[0])) {
                if (storagePermissionAsked) {
                    if (!storagePermissionDenied) {
                        storagePermissionDenied = true
                    } else {
                        result = 2
                    }
                } else {
                    storagePermissionDenied = true
                    result = 2
                }
            }
            channel.invokeMethod(
                    "storagePermission",
                    result
            )
            // The asked flag is set after the reply, so the first result for a permission always
            // takes the not-asked branch.
            storagePermissionAsked = true
            return true
        } else if (requestCode == cameraRequestCode) {
            var result = 0
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                result = 1
            } else if (!activity!!.shouldShowRequestPermissionRationale(permissions[0])) {
                if (cameraPermissionAsked) {
                    if (!cameraPermissionDenied) {
                        cameraPermissionDenied = true
                    } else {
                        result = 2
                    }
                } else {
                    cameraPermissionDenied = true
                    result = 2
                }
            }

            channel.invokeMethod(
                    "cameraPermission",
                    result
            )
            cameraPermissionAsked = true
            return true
        } else if (requestCode == microphoneRequestCode) {
            var result = 0
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                result = 1
            } else if (!activity!!.shouldShowRequestPermissionRationale(permissions[0])) {
                if (microphonePermissionAsked) {
                    if (!microphonePermissionDenied) {
                        microphonePermissionDenied = true
                    } else {
                        result = 2
                    }
                } else {
                    microphonePermissionDenied = true
                    result = 2
                }
            }
            channel.invokeMethod(
                    "microphonePermission",
                    result
            )
            microphonePermissionAsked = true
            return true
        } else if (requestCode == notificationRequestCode) {
            var result = 0
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                result = 1
            } else if (!activity!!.shouldShowRequestPermissionRationale(permissions[0])) {
                if (notificationPermissionAsked) {
                    if (!notificationPermissionDenied) {
                        notificationPermissionDenied = true
                    } else {
                        result = 2
                    }
                } else {
                    notificationPermissionDenied = true
                    result = 2
                }
            }
            channel.invokeMethod(
                    "notificationPermissionResult",
                    result
            )
            notificationPermissionAsked = true
            return true
        } else if (requestCode == externalStorageRequestCode) {
            var result = 0
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                result = 1
            } else if (!activity!!.shouldShowRequestPermissionRationale(permissions[0])) {
                if (externalStoragePermissionAsked) {
                    if (!externalStoragePermissionDenied) {
                        externalStoragePermissionDenied = true
                    } else {
                        result = 2
                    }
                } else {
                    externalStoragePermissionDenied = true
                    result = 2
                }
            }
            channel.invokeMethod(
                    "externalStorageResult",
                    result
            )
            externalStoragePermissionAsked = true
            return true
        }
        // Unknown codes return false so other registered listeners can handle them.
        return false
    }

    /**
     * Shared download tasks; cancelDownload locks on this list while it searches and removes
     * entries.
     */
    val downloads = mutableListOf<DownloadTask>()
    /**
     * Only the document branch claims the result by returning true; the pick and camera branches
     * still return false after replying.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == documentRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // An OK result that has no data or no URI sends no reply at all.
                    val uri = data.data
                    if (uri != null) {
                        Log.e("DEVXY Result OK", uri.toString())
                        activity?.runOnUiThread {
                            replyFolderUri(uri)
                        }
                    }
                }
            } else {
                Log.e("DEVXY Error", "NOT OKKK")
                activity?.runOnUiThread {
                    replyFolderNull()
                }
            }

            return true
        }
        if (requestCode == pickRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // A single pick comes back in data, a multiple pick in clipData, so data is
                // checked first.
                val singleUri = data?.data
                if (singleUri == null) {
                    val clip = data?.clipData
                    if (clip == null) {
                        activity?.runOnUiThread {
                            replyPickNoData()
                        }
                    } else {
                        val paths = mutableListOf<String>()
                        // The pick ends at the first item that has no URI or no resolvable path,
                        // and reports only null for it.
                        for (i in 0 until clip.itemCount) {
                            val uri = clip.getItemAt(i).uri
                            if (uri == null) {
                                activity?.runOnUiThread {
                                    replyPickNoUriItem()
                                }
                                return false
                            }
                            val filePath = PathResolver().resolve(appContext, uri)
                            if (filePath == null) {
                                activity?.runOnUiThread {
                                    replyPickNoPathItem()
                                }
                                return false
                            }
                            paths.add(filePath)
                        }
                        // An empty clip sends no reply.
                        if (paths.isNotEmpty()) {
                            activity?.runOnUiThread {
                                replyPickList(paths)
                            }
                        }
                    }
                } else {
                    val filePath = PathResolver().resolve(appContext, singleUri)
                    if (filePath == null) {
                        activity?.runOnUiThread {
                            replyPickNoPathSingle()
                        }
                    } else {
                        activity?.runOnUiThread {
                            replyPickPath(filePath)
                        }
                    }
                }
            } else {
                activity?.runOnUiThread {
                    replyPickCancelled()
                }
            }
        }
        // A cancelled or failed capture sends no reply; on success the path is resolved from the
        // URI saved when the capture started.
        if (requestCode == cameraCaptureRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                val filePath = PathResolver().resolve(appContext, pendingCameraUri!!)
                activity?.runOnUiThread {
                    replyCameraPath(filePath)
                }
            }
        }
        return false
    }

    private fun isDownloadUrl(url: String, task: DownloadTask): Boolean {
        return task.url == url
    }

    /**
     * Cancels only the first task with this URL, then removes every entry with it; an unknown URL
     * changes nothing.
     */
    fun cancelDownload(url: String) = synchronized(downloads) {
        val downloadTask = downloads.firstOrNull { it.url == url }
        downloadTask?.cancel()
        downloads.removeAll { isDownloadUrl(url, it) }
        println("After remove ${downloads.size}")
    }

    /**
     * The sink is kept for Dart events; onCancel leaves it in place, so the last sink stays
     * stored.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    var eventSink: EventChannel.EventSink? = null
        private set
    override fun onCancel(arguments: Any?) {}

    /**
     * Converts the EXIF orientation tag to clockwise degrees, for example ORIENTATION_ROTATE_90
     * gives 90. Flipped, transposed, normal or missing tags give 0, and an IOException while
     * reading is printed and also gives 0.
     */
    private fun readExifRotation(path: String): Int {
        return try {
            val exif = ExifInterface(path)
            val orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED
            )
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (e: IOException) {
            e.printStackTrace()
            0
        }
    }
}
