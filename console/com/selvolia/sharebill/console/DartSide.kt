// The start's harness: runs the app under Robolectric (its host here) and plays the Dart side of
// the Flutter stand-in, as the console and the tests use it.
package com.selvolia.sharebill.console

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.selvolia.sharebill.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class DartSide(private val out: (String) -> Unit = {}) {
    // As on a device, the shown window then gets the focus.
    val main: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
    val messenger: BinaryMessenger = MainActivity.getCachedEngine().dartExecutor.binaryMessenger
    /** Activities of the app that a call started, newest last. */
    val launched = mutableListOf<ActivityController<out Activity>>()
    /** Intents of other apps' activities the app started, newest last. */
    val started = mutableListOf<Intent>()
    /** The last activity started for a result, waiting for `answer`. */
    var pending: Intent? = null
    /** The platform view Dart created last. */
    var lastView: PlatformView? = null

    init {
        messenger.onReceive = { out("dart <- ${it.channel}.${it.method}: ${show(it.arguments)}") }
    }

    /** Dart calls method on channel; the platform's reply comes back once the app is idle. */
    fun call(channel: String, method: String, arguments: Any? = null): BinaryMessenger.Reply {
        val reply = messenger.send(channel, method, arguments)
        settle()
        out(if (reply.answered) "reply $channel.$method: ${show(reply.value)}" else "no reply $channel.$method")
        return reply
    }

    /** Dart asks for a platform view of a registered factory. */
    fun view(factoryId: String, arguments: Any?): PlatformView {
        val view = MainActivity.getCachedEngine().platformViewsController.registry.createView(factoryId, arguments)
        lastView = view
        settle()
        out("view $factoryId: ${texts(view.getView()!!)}")
        return view
    }

    /** The arguments of every message Dart received on channel under method. */
    fun received(channel: String, method: String) =
        synchronized(messenger.received) { messenger.received.filter { it.channel == channel && it.method == method }.map { it.arguments } }

    /** Runs the main looper until the app and its background loads stay quiet. */
    fun settle() {
        var quiet = 0
        while (quiet < 5) {
            val before = messenger.received.size
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
            if (shadowOf(Looper.getMainLooper()).isIdle && messenger.received.size == before) quiet++ else quiet = 0
            launchStarted()
        }
    }

    /** Settles until the condition holds, for at most timeoutMs. */
    fun waitFor(timeoutMs: Long = 5000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            settle()
        }
        return true
    }

    /** Plays the system: starts the app's own activities, shows and keeps other intents. */
    private fun launchStarted() {
        while (true) {
            val next = shadowOf(main.get()).nextStartedActivityForResult ?: break
            val intent = next.intent
            val component = intent.component
            if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                out("asks for permissions ${intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)?.toList()}")
            } else if (next.requestCode >= 0) {
                pending = intent
                started.add(intent)
                out("started for result ${next.requestCode}: $intent")
            } else if (component != null && component.packageName == main.get().packageName) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(component.className) as Class<Activity>
                launched.add(Robolectric.buildActivity(type, intent).setup())
                out("started ${type.simpleName}")
            } else {
                started.add(intent)
                out("started $intent")
            }
        }
    }

    /** The system's answer to the last permission request: granted or not, with its rationale. */
    fun answerPermissions(granted: Boolean, rationale: Boolean = false) {
        val request = shadowOf(main.get()).lastRequestedPermission
        val permissions = request.requestedPermissions
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val packages = shadowOf(main.get().packageManager)
        permissions.forEach {
            if (granted) app.grantPermissions(it) else app.denyPermissions(it)
            packages.setShouldShowRequestPermissionRationale(it, rationale)
        }
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        main.get().onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
        settle()
    }

    /** The started activity's result for the pending request. */
    fun answer(resultCode: Int, data: Intent?) {
        shadowOf(main.get()).receiveResult(pending!!, resultCode, data)
        pending = null
        settle()
    }

    /** The visible texts under view, in layout order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        fun show(value: Any?): String = when (value) {
            is ByteArray -> "<${value.size} bytes>"
            is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
            is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
            is String -> "\"$value\""
            else -> value.toString()
        }
    }
}
