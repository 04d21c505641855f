/*
 * Drives MainActivity one method-channel call at a time through DartSide and checks each answer or
 * the events it streams. Each test lays out its files under the external storage folder with the
 * TestMedia helpers before it builds DartSide, because MediaStoreProvider reads that folder once,
 * when DartSide registers it. Durations and frames exist only where media() primed them, so an
 * unprimed file such as w.mkv decodes to no duration.
 */
package com.teltatia.huifu

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startRegistersTheChannelsAndUnknownMethodsAreNotImplemented() {
        val dart = DartSide()
        // setRootdir answers an empty string, and a method that MainActivity does not handle
        // answers notImplemented rather than an error or nothing.
        assertEquals("", dart.call("setRootdir", mapOf("dir" to "/x")).value)
        assertEquals("notImplemented", dart.call("noSuchMethod").answer)
    }

    @Test
    fun folderListingsReadOneLevelOfTheirKind() {
        jpeg("f/a.jpg")
        file("f/b.txt"); file("f/sub/c.txt")
        media(file("f/v.mp4"), 65_000)
        file("f/w.mkv")
        media(file("f/s.mp3"), 3_000)
        val dart = DartSide()
        val folder = mapOf("folderPath" to File(storage, "f").path)
        // Only b.txt counts, because c.txt lies one folder deeper and the other files are not
        // text.
        assertEquals(listOf("b.txt"), names(rows(dart.call("getMyWrod", folder).value)))
        val image = rows(dart.call("getMyImages", folder).value).single()
        assertEquals(listOf("a.jpg", 40, 30), listOf(image["displayName"], image["width"], image["height"]))
        val videos = rows(dart.call("getMyVideos", folder).value)
        // Video durations come back as whole seconds in a Long: 65_000 ms gives 65, and the
        // unprimed w.mkv gives 0.
        assertEquals(mapOf("v.mp4" to 65L, "w.mkv" to 0L), videos.associate { it["displayName"] to it["duration"] })
        val audio = rows(dart.call("getMyAudio", folder).value).single()
        // Audio durations stay in milliseconds and come back as a string, so 3_000 gives "3000".
        assertEquals(listOf("s.mp3", "3000"), listOf(audio["displayName"], audio["duration"]))
        assertEquals(emptyList<Any>(), dart.call("getMyImages", mapOf("folderPath" to "/no/such/folder")).value)
    }

    @Test
    fun imageBytesLoseQualityAsTheFileGrows() {
        val small = jpeg("small.jpg")
        // Padding the picture with a million zero bytes leaves it decoding alike but makes the
        // file far larger, and that alone moves getFileImagebyte from quality 100 to 70.
        val big = File(storage, "big.jpg").apply { writeBytes(small.readBytes() + ByteArray(1_000_000)) }
        val dart = DartSide()
        fun bytes(method: String, file: File) = dart.call(method, mapOf("path" to file.path)).value as ByteArray
        assertArrayEquals(encoded(decoded(small), 100), bytes("getFileImagebyte", small))
        assertArrayEquals(encoded(decoded(big), 70), bytes("getFileImagebyte", big))
        assertArrayEquals(encoded(decoded(big), 100), bytes("getFileImagebyte100", big))
    }

    @Test
    fun copyFileAndDeleteFilesOnPlainPaths() {
        val source = file("s.txt", "data")
        val target = File(storage, "t.txt")
        val dart = DartSide()
        val paths = mapOf("sourceFilePath" to source.path, "destinationFilePath" to target.path)
        assertEquals("ok", dart.call("copyFile", paths).value)
        assertEquals("data", target.readText())
        assertEquals(true, dart.call("deleteFiles", mapOf("sourceFilePath" to target.path)).value)
        assertFalse(target.exists())
    }

    @Test
    fun directories() {
        val dart = DartSide()
        val folder = mapOf("folderpath" to storage.path, "foldername" to "made/inner")
        assertEquals(false, dart.call("hasDirectory", folder).value)
        // createDirectory reads createfolderpath, not folderpath. It makes both levels of the
        // nested name and answers the new folder's absolute path.
        val made = dart.call("createDirectory", mapOf("createfolderpath" to storage.path, "foldername" to "made/inner")).value
        assertEquals(File(storage, "made/inner").absolutePath, made)
        assertEquals(true, dart.call("hasDirectory", folder).value)
        assertEquals(listOf(dart.activity.getExternalFilesDir(null)!!.absolutePath),
            dart.call("getExternalStorageDirectories").value)
    }

    @Test
    fun deepScansReportTheirTypeInEachFolderThenEnd() {
        jpeg("root/Download/a.jpg")
        media(file("root/Download/v.mp4"), 7_000)
        file("root/cache/n.txt")
        media(file("root/cache/x.mp3"), 1_000)
        file("root/cache/w.mkv")
        media(file("root/Sounds/s.mp3"), 1_000)
        media(file("root/netease/m.mp3"), 1_000)
        val dart = DartSide()
        dart.call("setRootdir", mapOf("dir" to File(storage, "root").path))
        // Type 1 is images, 2 is videos with mkv included, 3 is audio and 4 is text. Cache, Sounds
        // and netease are searched as well as Download, and each list is compared in order, so
        // audio must come from cache, then Sounds, then netease.
        val expected = mapOf("1" to listOf("a.jpg"), "2" to listOf("v.mp4", "w.mkv"),
            "3" to listOf("x.mp3", "s.mp3", "m.mp3"), "4" to listOf("n.txt"))
        for ((type, found) in expected) {
            dart.events.clear()
            dart.call("deepScans", mapOf("type" to type))
            assertEquals(found + "扫描结束", names(dart.events))
        }
    }

    @Test
    fun mainScopeCloseStopsARunningScan() {
        repeat(20) { file("root/Download/$it.txt") }
        val dart = DartSide()
        dart.call("setRootdir", mapOf("dir" to File(storage, "root").path))
        // Only 50 ms of looper time passes, so the scan of 20 files is caught part-way through.
        dart.call("deepScans", mapOf("type" to "4"), idle = Duration.ofMillis(50))
        val found = dart.events.size
        assertTrue(found in 1 until 20)
        dart.call("_mainScopeclose")
        // After _mainScopeclose no further rows arrive, only the end marker. Rows are blanked so
        // that only their count is compared.
        assertEquals(List(found) { "" } + "扫描结束", dart.events.map { if (it is Map<*, *>) "" else it })
    }

    @Test
    fun deviceInfoSendsSizesInMegabytes() {
        ShadowStatFs.registerStats(storage, 2560, 1024, 768)
        val dart = DartSide()
        dart.call("getDeviceinfo")
        // ShadowStatFs counts 4096-byte blocks, so 2560 blocks make 10 MB total and 768 available
        // blocks make 3 MB. Used is total minus available, 7, not total minus the 1024 free
        // blocks.
        assertEquals(mapOf("totalSize" to 10L, "usedSize" to 7L, "availableSize" to 3L), dart.events.single())
    }

    @Test
    fun fileThumbVideoIsTheFirstFrame() {
        val video = media(file("v.mp4"), 1_000)
        val dart = DartSide()
        // The thumbnail is the 64-pixel-wide frame that media() primed.
        assertEquals(64, width(dart.call("getFileThumbVideo", mapOf("path" to video.path)).value))
    }

    @Test
    fun storagePermissionIsAskedForWhenNotHeld() {
        val dart = DartSide()
        assertEquals(false, dart.call("hasRequestStoragePermission").value)
        // With no grant, the request answers false at once and asks for both storage permissions;
        // once they are granted, both calls answer true.
        assertEquals(false, dart.call("getRequestStoragePermission").value)
        assertEquals(listOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE),
            shadowOf(dart.activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        assertEquals(true, dart.call("getRequestStoragePermission").value)
        assertEquals(true, dart.call("hasRequestStoragePermission").value)
    }
}
