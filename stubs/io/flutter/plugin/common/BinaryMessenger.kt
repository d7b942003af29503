// Stand-in for the Flutter engine's messenger (the real engine cannot be had here). It routes
// channel traffic for real: handlers are kept per channel name, and the Dart side (the console or
// a test) sends method calls, listens to event channels and receives every call the app makes.
package io.flutter.plugin.common

class BinaryMessenger {
    /** One call the app made to Dart, or one event it sent on an event channel. */
    data class DartMessage(val channel: String, val method: String, val arguments: Any?)

    /** What a handler answered to one Dart call; answered stays false while it gave no reply. */
    class Reply : MethodChannel.Result {
        var answered = false
            private set
        var value: Any? = null
            private set

        override fun success(result: Any?) {
            answered = true
            value = result
        }
    }

    internal val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    /** Every message Dart received, in order. */
    val received: MutableList<DartMessage> = java.util.Collections.synchronizedList(mutableListOf())

    /** Called for each message Dart receives, as it arrives. */
    var onReceive: ((DartMessage) -> Unit)? = null

    fun hasHandler(channel: String) = methodHandlers.containsKey(channel)

    /** The channels whose calls a handler takes, sorted. */
    fun handledChannels() = methodHandlers.keys.sorted()

    /** Dart calls method on channel; a channel without a handler drops the call. */
    fun send(channel: String, method: String, arguments: Any?): Reply {
        val reply = Reply()
        methodHandlers[channel]?.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    /** Dart listens to an event channel; its events arrive as messages named "event". */
    fun listen(channel: String) {
        streamHandlers[channel]?.onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) = toDart(DartMessage(channel, "event", event))
        })
    }

    internal fun toDart(message: DartMessage) {
        received.add(message)
        onReceive?.invoke(message)
    }
}
