/*
 * Tests the calls of MainActivity that take document URIs, served by
 * ExternalStorageDocumentsProvider, where a document id is "primary:" followed by a path under the
 * storage folder. The tree stands for a granted Android/data folder. document() turns a storage
 * file such as Android/data/app/n.txt into the URI of primary:Android/data/app/n.txt.
 */
package com.teltatia.huifu

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class DocumentsTest {
    private val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata")

    /** The document URI of a file under the storage folder. */
    private fun document(file: File) = DocumentsContract.buildDocumentUri(DartSide.DOCUMENTS, "primary:${file.relativeTo(storage)}").toString()

    @Test
    fun pickerGrantIsPersistedForTheDataPermissionChecks() {
        val dart = DartSide()
        assertEquals(false, dart.call("checkdataPermission").value)
        assertEquals("", dart.call("getckdataPermission").value)
        // getckdataPermission answers at once with an empty string and opens the system folder
        // picker with request code 101. The test then plays the user by returning the tree URI as
        // the picker's result, after which both checks report true.
        val picker = shadowOf(dart.activity).nextStartedActivityForResult
        assertEquals(listOf(Intent.ACTION_OPEN_DOCUMENT_TREE, 101), listOf(picker.intent.action, picker.requestCode))
        shadowOf(dart.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        assertEquals(true, dart.call("checkdataPermission").value)
        assertEquals(true, dart.call("checkdataPermission111").value)
    }

    @Test
    fun dataTreeScanReportsEveryEntryAndTheTypesRowsThenEnds() {
        media(file("Android/data/app/v.mp4", "video"), 5_000)
        file("Android/data/app/s.mp3", "audio")
        file("Android/data/app/docs/n.txt", "text")
        val broken = file("Android/data/app/broken.mp4", "broken")
        val dart = DartSide()
        // The exception is primed only after DartSide is built, so MediaStoreProvider's scan at
        // creation does not meet it; from here on, broken.mp4 fails to decode.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.path), IllegalArgumentException())
        for ((type, found) in mapOf("2" to setOf("v.mp4", "broken.mp4"), "3" to setOf("s.mp3"), "4" to setOf("n.txt"))) {
            dart.events.clear()
            assertEquals("", dart.call("scanallDocmentT", mapOf("type" to type)).value)
            val rows = dart.events.filterIsInstance<Map<*, *>>().filter { "displayName" in it }
            assertEquals(found, names(rows).toSet())
            // Every entry row carries dcurl: the folders app and docs plus the four files make 6,
            // whatever the type.
            assertEquals(6, dart.events.count { it is Map<*, *> && "dcurl" in it })
            assertEquals("目录扫描结束", dart.events.last())
            // The primed 5_000 ms gives 5 seconds, and the file that fails to decode still gets a
            // row, with duration 0.
            if (type == "2") assertEquals(mapOf("v.mp4" to 5L, "broken.mp4" to 0L), rows.associate { it["displayName"] to it["duration"] })
        }
    }

    @Test
    fun copyFileAndDeleteFilesOnDocumentUris() {
        val source = file("Android/data/app/n.txt", "text")
        val target = File(storage, "copy.txt")
        val dart = DartSide()
        // The source is a document URI while the target is a plain path.
        dart.call("copyFile", mapOf("sourceFilePath" to document(source), "destinationFilePath" to target.path))
        assertEquals("text", target.readText())
        assertEquals(true, dart.call("deleteFiles", mapOf("sourceFilePath" to document(source))).value)
        assertFalse(source.exists())
    }

    @Test
    fun documentImagesAreReencoded() {
        val picture = jpeg("Android/data/app/p.jpg")
        val dart = DartSide()
        val path = mapOf("path" to document(picture))
        // getDocumentFilebyte re-encodes the JPEG at quality 10 and readdcImage at quality 100. A
        // document with no file behind it answers null.
        assertArrayEquals(encoded(decoded(picture), 10), dart.call("getDocumentFilebyte", path).value as ByteArray)
        assertArrayEquals(encoded(decoded(picture), 100), dart.call("readdcImage", path).value as ByteArray)
        assertNull(dart.call("readdcImage", mapOf("path" to document(File(storage, "gone.jpg")))).value)
    }

    @Test
    fun documentVideoFramesComeFromTheDecoder() {
        val video = media(file("Android/data/app/v.mp4", "video"), 1_000)
        val dart = DartSide()
        val path = mapOf("path" to document(video))
        // Both answers are the 64 x 48 frame that media() primed, the thumbnail as JPEG at quality
        // 10 and the first frame as PNG.
        assertArrayEquals(encoded(picture(64, 48), 10), dart.call("getDocmentThumbVideo", path).value as ByteArray)
        assertArrayEquals(encoded(picture(64, 48), 100, Bitmap.CompressFormat.PNG), dart.call("getVideoFirstFrame", path).value as ByteArray)
    }
}
