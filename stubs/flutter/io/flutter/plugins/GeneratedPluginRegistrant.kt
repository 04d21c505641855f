// Stand-in for the class the Flutter tool generates to register the app's plugins. This app
// uses no plugins, so it registers none.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    fun registerWith(flutterEngine: FlutterEngine) {}
}
