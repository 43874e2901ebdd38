// Stand-in for the Flutter engine's BinaryMessenger, which no registry serves. It carries method calls
// in-process between the Dart side (the example, a test) and the plugin.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The Dart side's listener for what the plugin sends with invokeMethod: channel name and call. */
    var dartListener: ((String, MethodCall) -> Unit)? = null

    /** Sends a call from Dart to the handler set for the channel; notImplemented when none is set. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        try {
            handler.onMethodCall(call, result)
        } catch (e: RuntimeException) {
            // As the engine does: a handler that throws answers Dart with an error.
            result.error("error", e.message, null)
        }
    }
}
