package com.teltatia.huifu

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.os.Environment
import com.google.gson.Gson
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaStore
import org.robolectric.shadows.ShadowStatFs

/**
 * The start: `mvn -q test -Dtest=StartApp -Dcall=METHOD -Dargs='{"key":"value"}' [-Dstorage=/folder]`.
 * It primes the decoders (Robolectric decodes no media: each video or audio file under the storage
 * folder or a folder named in args gets a 60 s duration and a frame), starts the app, delivers the
 * one call and prints the answer and every event.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        System.getProperty("storage")?.let { ShadowEnvironment.setExternalStorageDirectory(File(it).toPath()) }
        val storage = Environment.getExternalStorageDirectory()
        ShadowStatFs.registerStats(storage, (storage.totalSpace / ShadowStatFs.BLOCK_SIZE).toInt(),
            (storage.freeSpace / ShadowStatFs.BLOCK_SIZE).toInt(), (storage.usableSpace / ShadowStatFs.BLOCK_SIZE).toInt())
        val frame = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        ShadowMediaStore.setStubBitmapForThumbnails(frame)
        @Suppress("UNCHECKED_CAST")
        val args = System.getProperty("args")?.let { Gson().fromJson(it, Map::class.java) as Map<String, Any?> }
        val folders = listOf(storage) + args.orEmpty().values.filterIsInstance<String>().map(::File)
        for (file in folders.filter { it.exists() }.flatMap { it.walk() }) {
            if (file.extension.lowercase() !in listOf("mp4", "avi", "mkv", "mp3", "wav", "flac", "m4a")) continue
            ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000")
            ShadowMediaMetadataRetriever.addFrame(file.path, 0, frame)
            ShadowMediaMetadataRetriever.addFrame(file.path, 1, frame)
        }
        val dart = DartSide()
        val answer = dart.call(System.getProperty("call") ?: "getExternalStorageDirectories", args)
        println("answer: $answer")
        dart.events.forEach { println("event: ${DartSide.describe(it)}") }
    }
}
