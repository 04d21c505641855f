/*
 * Keeps one MainActivity per instance, together with everything it streams. The providers are
 * registered before the activity is built, so they are in place whenever it queries them. Work
 * reaches the test only inside call(), so nothing arrives between calls.
 */
package com.teltatia.huifu

import android.os.Looper
import android.provider.MediaStore
import com.teltatia.huifu.stubs.ExternalStorageDocumentsProvider
import com.teltatia.huifu.stubs.MediaStoreProvider
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The Dart side of the app, for the start and the tests: it registers the device's stand-ins
 * (the media store scans the external storage folder as it is now), has Robolectric create
 * MainActivity as the host does, listens on the event channel and delivers method calls.
 */
class DartSide {
    val activity: MainActivity
    /**
     * Events are kept in arrival order until a test clears them. An error on the event channel is
     * stored as an "error code: message" string, so it shows among the rows.
     */
    val events = mutableListOf<Any?>()
    private val messenger: BinaryMessenger

    init {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        Robolectric.setupContentProvider(ExternalStorageDocumentsProvider::class.java, DOCUMENTS)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        messenger.listen("shujuhuifu2023event", object : EventChannel.EventSink {
            override fun success(event: Any?) { events += event }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                events += "error $errorCode: $errorMessage"
            }
            override fun endOfStream() {}
        })
    }

    /** Delivers one call, then lets the main looper run for [idle]; answers what MainActivity answered. */
    fun call(method: String, arguments: Map<String, Any?>? = null, idle: Duration = Duration.ofMinutes(30)): Reply {
        val reply = Reply()
        messenger.invokeMethod("shujuhuifu2023", method, arguments, reply)
        // Work that MainActivity posts to the main looper runs only while the looper is idled
        // here. The 30-minute default lets a scan finish, and a short idle leaves it part-done.
        shadowOf(Looper.getMainLooper()).idleFor(idle)
        return reply
    }

    class Reply : MethodChannel.Result {
        var value: Any? = null
        /**
         * This stays "no answer" if MainActivity never replied within the idle time; value stays
         * null after an error or notImplemented.
         */
        var answer = "no answer"
        override fun success(result: Any?) { value = result; answer = describe(result) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            answer = "error $errorCode: $errorMessage"
        }
        override fun notImplemented() { answer = "notImplemented" }
        override fun toString() = answer
    }

    companion object {
        /**
         * The authority of ExternalStorageDocumentsProvider; DocumentsTest builds its document
         * URIs on it.
         */
        const val DOCUMENTS = "com.android.externalstorage.documents"

        /** A value as Dart would print it; byte arrays by their size. */
        fun describe(value: Any?): String = if (value is ByteArray) "${value.size} bytes" else value.toString()
    }
}
