// Stand-in for the Flutter engine: the messenger between the app and Dart, with no codec (the
// objects pass as they are). A caller plays the Dart side: callFromDart runs a channel's handler,
// and dartHandler answers each method the app invokes.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    var dartHandler: ((channel: String, call: MethodCall, result: MethodChannel.Result?) -> Unit)? = null

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    internal fun toDart(channel: String, call: MethodCall, result: MethodChannel.Result?) {
        dartHandler?.invoke(channel, call, result) ?: result?.notImplemented()
    }

    /** Dart calls the method on the channel; a channel with no handler answers notImplemented. */
    fun callFromDart(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        // A handler's exception reaches the caller here; Flutter catches it and answers the call
        // with an error.
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), result) ?: result.notImplemented()
    }
}
