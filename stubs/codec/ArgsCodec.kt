// Part of the Flutter stand-in: the codec a PlatformViewFactory names for its creation arguments.
// The stand-in Dart side hands the arguments over as they are (maps, lists, strings, numbers).
package codec

object ArgsCodec
