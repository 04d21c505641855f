// Stand-in for the Flutter engine's BinaryMessenger: it keeps the handlers that the channels
// register by name, and gives the Dart side its two ends: deliver a method call, listen on an
// event channel.
package io.flutter.plugin.common

/**
 * The real BinaryMessenger is an interface that sends encoded ByteBuffers; here objects pass
 * unencoded.
 */
class BinaryMessenger {
    internal val methodHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = mutableMapOf<String, EventChannel.StreamHandler>()

    /** Dart's side: delivers one call on [channel]; an unregistered channel answers notImplemented. */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = methodHandlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), result)
    }

    /**
     * Dart's side: listens on [channel]. A real engine encodes each event as it is sent, so
     * [sink] gets a copy of every map or list, never the sender's own object.
     */
    fun listen(channel: String, sink: EventChannel.EventSink) {
        streamHandlers.getValue(channel).onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) = sink.success(copy(event))
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                sink.error(errorCode, errorMessage, copy(errorDetails))
            override fun endOfStream() = sink.endOfStream()
        })
    }

    /**
     * Other values pass unchanged, where the real codec rejects unsupported types.
     */
    private fun copy(value: Any?): Any? = when (value) {
        is Map<*, *> -> value.entries.associate { copy(it.key) to copy(it.value) }
        is List<*> -> value.map { copy(it) }
        is CharSequence -> value.toString()
        else -> value
    }
}
