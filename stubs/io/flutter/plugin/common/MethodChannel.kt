// Stand-in for the Flutter engine: a named method channel on a messenger.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) = invokeMethod(method, arguments, null)

    /**
     * No thread check; Flutter throws when this is called off the main thread.
     */
    fun invokeMethod(method: String, arguments: Any?, callback: Result?) =
        messenger.toDart(name, MethodCall(method, arguments), callback)

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }
}
