// Stand-in for the Flutter engine's MethodCall: a method name and its arguments.
package io.flutter.plugin.common

/**
 * Non-map arguments give null from argument, where Flutter throws.
 */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /** The argument [key] of a map of arguments, or null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
