// Stand-in for the engine's plugin registry: attaches added plugins to the engine, binds the
// ActivityAware ones to the activity and hands them its permission and activity results.
package io.flutter.embedding.engine.plugins

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

class PluginRegistry(context: Context, messenger: BinaryMessenger) {
    private val binding = FlutterPlugin.FlutterPluginBinding(context, messenger)
    private val plugins = mutableListOf<FlutterPlugin>()
    private var activityBinding: ActivityPluginBinding? = null

    /**
     * Adding a plugin twice attaches it twice here; Flutter's registry skips a plugin class it
     * already holds.
     */
    fun add(plugin: FlutterPlugin) {
        plugins.add(plugin)
        plugin.onAttachedToEngine(binding)
        activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
    }

    fun attachToActivity(activity: Activity) {
        val newBinding = ActivityPluginBinding(activity)
        activityBinding = newBinding
        plugins.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(newBinding) }
    }

    fun detachFromActivity() {
        plugins.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
        activityBinding = null
    }

    fun removeAll() {
        plugins.forEach { it.onDetachedFromEngine(binding) }
        plugins.clear()
    }

    /**
     * Stops at the first listener that returns true, whereas Flutter's binding calls every
     * listener and reports whether any handled it.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) =
        activityBinding?.permissionListeners?.any { it.onRequestPermissionsResult(requestCode, permissions, grantResults) } ?: false

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        activityBinding?.resultListeners?.any { it.onActivityResult(requestCode, resultCode, data) } ?: false
}
