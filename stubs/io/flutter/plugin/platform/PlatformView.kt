// Stand-in for Flutter's PlatformView: an Android view shown inside the Flutter screen.
package io.flutter.plugin.platform

import android.view.View

interface PlatformView {
    fun getView(): View?
    fun dispose()
}
