// Stand-in for Flutter's StandardMessageCodec: the codec a PlatformViewFactory names for its
// creation arguments. The stand-in Dart side hands the arguments over as they are (maps, lists,
// strings, numbers).
package io.flutter.plugin.common

object StandardMessageCodec
