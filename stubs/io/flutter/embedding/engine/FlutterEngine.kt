// Stand-in for the Flutter engine (the real engine and its Dart code cannot be had here): a
// messenger, a platform-view registry and the plugin registry.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.plugin.platform.PlatformViewsController

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController(context)
    val plugins = PluginRegistry(context.applicationContext, dartExecutor.binaryMessenger)
}
