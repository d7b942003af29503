// Stand-in for Flutter's PlatformViewFactory: makes a platform view from Dart's creation arguments.
package io.flutter.plugin.platform

import android.content.Context
import codec.ArgsCodec

abstract class PlatformViewFactory(val createArgsCodec: ArgsCodec?) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}
