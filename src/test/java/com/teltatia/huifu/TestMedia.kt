/*
 * Lays out files under the external storage folder, builds the reference pictures and bytes that
 * tests compare answers against, primes Robolectric's decoder and casts channel answers to rows.
 */
package com.teltatia.huifu

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.os.Environment
import java.io.ByteArrayOutputStream
import java.io.File
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/** Files the tests make on the device's external storage folder, and what they decode to. */
val storage: File get() = Environment.getExternalStorageDirectory()

/**
 * The text defaults to the path, so no two files share bytes unless a test asks for it;
 * ShadowStorageMediaRetriever tells files apart by their bytes.
 */
fun file(path: String, text: String = path) = File(storage, path).apply { parentFile!!.mkdirs(); writeText(text) }

/** A [width] x [height] gradient picture. */
fun picture(width: Int = 40, height: Int = 30): Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
    // At the default 40 x 30 every channel stays in range, with red reaching 234 and green 232.
    for (x in 0 until width) for (y in 0 until height) setPixel(x, y, Color.rgb(x * 6, y * 8, x * y % 256))
}

fun encoded(bitmap: Bitmap, quality: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG): ByteArray =
    ByteArrayOutputStream().also { bitmap.compress(format, quality, it) }.toByteArray()

/**
 * This is always the default 40 x 30 picture, encoded at quality 100.
 */
fun jpeg(path: String) = File(storage, path).apply { parentFile!!.mkdirs(); writeBytes(encoded(picture(), 100)) }

fun decoded(file: File): Bitmap = BitmapFactory.decodeFile(file.path)

fun width(bytes: Any?) = BitmapFactory.decodeByteArray(bytes as ByteArray, 0, bytes.size).width

/** Primes Robolectric's decoder with [file]'s duration and a 64-pixel-wide frame at times 0 and 1. */
fun media(file: File, durationMs: Long): File = file.apply {
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "$durationMs")
    for (time in 0L..1L) ShadowMediaMetadataRetriever.addFrame(path, time, picture(64, 48))
}

@Suppress("UNCHECKED_CAST")
fun rows(value: Any?) = value as List<Map<String, Any?>>

/**
 * Each row becomes its displayName, and anything else, such as an end-marker string, is kept as it
 * is.
 */
fun names(events: List<Any?>) = events.map { (it as? Map<*, *>)?.get("displayName") ?: it }
