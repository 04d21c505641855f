// Stand-in for the Flutter engine: it runs no Dart, it only carries the messenger that the
// platform code registers its channels on and that the Dart side (a test or the start) talks to.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Needs no Context, unlike the real constructor.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
