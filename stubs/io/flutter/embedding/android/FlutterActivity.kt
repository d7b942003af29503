// Stand-in for Flutter's FlutterActivity: an Activity that makes the stand-in engine on create,
// configures it (the base registers the app's plugins through GeneratedPluginRegistrant, found by
// name as the embedding does), binds ActivityAware plugins, forwards permission and activity
// results to them, and cleans the engine up on destroy.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    private var engine: FlutterEngine? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val flutterEngine = FlutterEngine(this)
        engine = flutterEngine
        configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.attachToActivity(this)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                .getMethod("registerWith", FlutterEngine::class.java)
                .invoke(null, flutterEngine)
        } catch (e: ClassNotFoundException) {
            // No plugins to register.
        }
    }

    open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        engine?.plugins?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        engine?.plugins?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        engine?.let {
            it.plugins.detachFromActivity()
            cleanUpFlutterEngine(it)
            it.plugins.removeAll()
        }
        engine = null
        super.onDestroy()
    }
}
