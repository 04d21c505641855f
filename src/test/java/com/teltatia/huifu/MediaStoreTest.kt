/*
 * Tests the calls of MainActivity that read from or write to the media store, served by
 * MediaStoreProvider from the files laid out before DartSide is built. List answers arrive as one
 * JSON string, which json() parses with Gson into rows, and Gson reads every JSON number as a
 * Double.
 */
package com.teltatia.huifu

import android.provider.MediaStore
import com.google.gson.Gson
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaStore

@RunWith(RobolectricTestRunner::class)
class MediaStoreTest {
    private fun json(value: Any?) = rows(Gson().fromJson(value as String, List::class.java))

    @Test
    fun videoAndAudioListsComeFromTheMediaStore() {
        media(file("Movies/v.mp4"), 65_432)
        media(file("Music/s.mp3"), 3_000)
        val dart = DartSide()
        val video = json(dart.call("getVideoMediaList").value).single()
        // Video duration is given in seconds as a string with two decimals, so 65_432 ms gives
        // "65.43"; filepath is the file's full path.
        assertEquals(listOf("v.mp4", "65.43", File(storage, "Movies/v.mp4").path),
            listOf(video["displayName"], video["duration"], video["filepath"]))
        val audio = json(dart.call("getAudioMediaList").value).single()
        // Audio keeps milliseconds as a JSON number, which Gson reads as 3000.0, and type is the
        // MIME type.
        assertEquals(listOf("s.mp3", "audio/mpeg", 3000.0), listOf(audio["displayName"], audio["type"], audio["duration"]))
    }

    @Test
    fun fileListHoldsDocumentsOutsideTheSampleFolder() {
        file("Documents/r.pdf"); file("Documents/notes.txt"); file("Documents/song.mp3"); file("示例应用/guide.docx")
        val dart = DartSide()
        // The mp3 is left out as media, and guide.docx is left out because of the folder it is in.
        assertEquals(setOf("r.pdf", "notes.txt"), names(json(dart.call("getFileMediaList").value)).toSet())
    }

    @Test
    fun imageStoreDataStreamsEveryImageRow() {
        jpeg("DCIM/a.jpg")
        file("DCIM/old.jpg").setLastModified(1_500_000_000_000)
        val dart = DartSide()
        // getImageStoreData answers an empty string and streams its rows as events. old.jpg, which
        // is plain text with an earlier modification time, yields no row.
        assertEquals("", dart.call("getImageStoreData").value)
        val row = dart.events.single() as Map<*, *>
        assertEquals(listOf("a.jpg", 40, 30), listOf(row["displayName"], row["width"], row["height"]))
    }

    @Test
    fun savedPictureAndVideoAreReadableThroughTheMediaStore() {
        val picture = jpeg("src.jpg")
        val video = file("clip.mp4", "frames")
        val dart = DartSide()
        assertEquals("ok", dart.call("savexiangce", mapOf("path" to picture.path, "name" to "saved.jpg")).value)
        assertEquals("ok", dart.call("savexiangcevideo", mapOf("path" to video.path)).value)
        val resolver = dart.activity.contentResolver
        fun saved(collection: android.net.Uri, name: String): ByteArray {
            // Finds the saved entry by its name under DCIM/ and reads its bytes back through the
            // resolver.
            val id = resolver.query(collection, arrayOf(MediaStore.MediaColumns._ID),
                "relative_path = ? AND _display_name = ?", arrayOf("DCIM/", name), null)!!.use {
                assertEquals(true, it.moveToFirst())
                it.getLong(0)
            }
            return resolver.openInputStream(android.content.ContentUris.withAppendedId(collection, id))!!.use { it.readBytes() }
        }
        // The picture is saved re-encoded at quality 100 under the given name, while the video
        // keeps its own name and its bytes unchanged.
        assertArrayEquals(encoded(decoded(picture), 100), saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "saved.jpg"))
        assertArrayEquals("frames".toByteArray(), saved(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4"))
    }

    @Test
    fun thumbnailsAreTheMediaStoresBitmaps() {
        ShadowMediaStore.setStubBitmapForThumbnails(picture(32, 24))
        val dart = DartSide()
        // Both answers decode to the 32-pixel-wide bitmap set above.
        assertEquals(32, width(dart.call("getThumbImage", mapOf("pid" to "1")).value))
        assertEquals(32, width(dart.call("getThumbVideo", mapOf("pid" to "1")).value))
    }
}
