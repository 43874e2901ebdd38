// Stand-in for the Flutter engine's MethodCall, which no registry serves.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /** The argument under key, when the arguments are a map; null otherwise. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
