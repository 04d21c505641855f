/*
 * Runs the app from the command line as one Robolectric test. Nothing is asserted; every answer
 * and event is printed through DartSide.describe, so byte arrays show only their size.
 */
package com.teltatia.huifu

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import com.google.gson.Gson
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaStore
import org.robolectric.shadows.ShadowStatFs

/**
 * The start: `mvn -q test -Dtest=StartApp -Dcall=METHOD[,METHOD...] -Dargs='{"key":"value"}' [-Dstorage=/folder]`.
 * It primes the decoders (Robolectric decodes no media: each video or audio file under the storage
 * folder or a folder named in args gets a 60 s duration and a frame), starts the app, delivers each
 * call in turn with the same arguments and prints its answer and events. It plays the system's
 * folder picker too: the user accepts the folder that it opens at.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // With storage set, that host folder becomes the device's external storage folder, and the
        // app and both providers read it.
        System.getProperty("storage")?.let { ShadowEnvironment.setExternalStorageDirectory(File(it).toPath()) }
        val storage = Environment.getExternalStorageDirectory()
        // Registers the host disk's real sizes in 4096-byte blocks, so getDeviceinfo reports the
        // disk behind the folder.
        ShadowStatFs.registerStats(storage, (storage.totalSpace / ShadowStatFs.BLOCK_SIZE).toInt(),
            (storage.freeSpace / ShadowStatFs.BLOCK_SIZE).toInt(), (storage.usableSpace / ShadowStatFs.BLOCK_SIZE).toInt())
        val thumbnail = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        // getThumbImage and getThumbVideo answer this plain blue 64 x 64 picture for any entry.
        ShadowMediaStore.setStubBitmapForThumbnails(thumbnail)
        @Suppress("UNCHECKED_CAST")
        val args = System.getProperty("args")?.let { Gson().fromJson(it, Map::class.java) as Map<String, Any?> }
        // A string argument that names an existing file or folder is primed too, so a path passed
        // in args decodes; walking a single file yields only that file.
        val folders = listOf(storage) + args.orEmpty().values.filterIsInstance<String>().map(::File)
        for (file in folders.filter { it.exists() }.flatMap { it.walk() }) {
            if (file.extension.lowercase() !in listOf("mp4", "avi", "mkv", "mp3", "wav", "flac", "m4a")) continue
            media(file, 60_000)
        }
        // DartSide is built after priming because MediaStoreProvider reads durations once, when
        // DartSide registers it.
        val dart = DartSide()
        // Without call, only getExternalStorageDirectories runs, and every method gets the same
        // args.
        for (method in (System.getProperty("call") ?: "getExternalStorageDirectories").split(",")) {
            val answer = dart.call(method, args)
            println("answer to $method: $answer")
            dart.events.forEach { println("event: ${DartSide.describe(it)}") }
            dart.events.clear()
            // The system's folder picker: the user accepts the folder it opens at.
            val picker = shadowOf(dart.activity).nextStartedActivityForResult ?: continue
            // The picker intent must carry EXTRA_INITIAL_URI, and its document id becomes the root
            // of the returned tree.
            val chosen = picker.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri::class.java)!!
            val tree = DocumentsContract.buildTreeDocumentUri(chosen.authority, DocumentsContract.getDocumentId(chosen))
            shadowOf(dart.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
            println("picker: chose $tree")
        }
    }
}
