// Stand-in decoder on top of Robolectric's ShadowMediaMetadataRetriever, which answers only for
// the sources primed on it. A content URI, or a copy outside the external storage folder (such as
// the temp copy with a random name that getVideoFirstFrame decodes), is known by its bytes: it
// reads as the file under the storage folder that holds the same bytes. Named in
// robolectric.properties; test class path only.
package com.teltatia.huifu.stubs

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@Implements(MediaMetadataRetriever::class)
class ShadowStorageMediaRetriever : ShadowMediaMetadataRetriever() {
    private val storage get() = Environment.getExternalStorageDirectory()

    @Implementation
    override fun setDataSource(path: String) {
        val file = File(path)
        // A file outside the storage folder decodes as whichever storage file holds identical
        // bytes, not as its own content as the platform decoder would.
        val copied = if (file.isFile && !file.startsWith(storage)) original(file.readBytes()) else null
        super.setDataSource(copied ?: path)
    }

    @Implementation
    override fun setDataSource(context: Context, uri: Uri) {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        val original = bytes?.let { original(it) }
        if (original != null) super.setDataSource(original) else super.setDataSource(context, uri)
    }

    private fun original(bytes: ByteArray) = storage.walk().firstOrNull {
        it.isFile && it.length() == bytes.size.toLong() && it.readBytes().contentEquals(bytes)
    }?.path
}
