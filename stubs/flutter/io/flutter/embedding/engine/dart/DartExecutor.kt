// Stand-in for the Flutter engine's DartExecutor: only its binaryMessenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

/**
 * Needs no FlutterJNI, unlike the real constructor.
 */
class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
