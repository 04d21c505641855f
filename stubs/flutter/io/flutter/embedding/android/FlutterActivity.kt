// Stand-in for the Flutter embedding's FlutterActivity (the real one ships with the Flutter engine,
// which no registry here serves). It creates one engine and hands it to configureFlutterEngine
// when the activity is created.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    val activity: Activity get() = this
    val context: Context get() = this
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    /**
     * Empty here; the real default registers the generated plugins with the engine.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
