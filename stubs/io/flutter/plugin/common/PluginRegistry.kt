// Stand-in for Flutter's PluginRegistry listener types, fed by the stand-in FlutterActivity.
package io.flutter.plugin.common

import android.content.Intent

interface PluginRegistry {
    fun interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean
    }

    fun interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }
}
