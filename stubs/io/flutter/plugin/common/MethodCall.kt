// Stand-in for Flutter's MethodCall: a method name and the arguments Dart sent with it.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /** The value under key when the arguments are a map; null when there are no arguments. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = if (arguments == null) null else (arguments as Map<*, *>)[key] as T?
}
