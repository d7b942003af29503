// Stand-in for Flutter's FlutterPlugin.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /**
     * Holds only the context and messenger; Flutter's binding also gives the engine, assets and
     * platform-view registry.
     */
    class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)
}
