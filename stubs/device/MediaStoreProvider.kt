// Stand-in for a phone's media store (authority "media"), which Robolectric lacks: one SQLite
// table of the files under the external storage folder, filled when the provider is created, as
// a phone's media scanner does. Registered with Robolectric.setupContentProvider; test class path only.
package com.teltatia.huifu.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Files.FileColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException

class MediaStoreProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private val storage get() = Environment.getExternalStorageDirectory()

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        // The table holds only these columns, so a query for other columns of the platform media
        // store, such as width or height, fails here.
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT," +
            " title TEXT, mime_type TEXT, media_type INTEGER, relative_path TEXT, _size INTEGER," +
            " date_added INTEGER, datetaken INTEGER, duration INTEGER)")
        storage.walk().filter { it.isFile }.forEach { file ->
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
            val type = when (mime?.substringBefore('/')) {
                "image" -> FileColumns.MEDIA_TYPE_IMAGE
                "audio" -> FileColumns.MEDIA_TYPE_AUDIO
                "video" -> FileColumns.MEDIA_TYPE_VIDEO
                else -> FileColumns.MEDIA_TYPE_NONE
            }
            db.insert("files", null, scanned(file, ContentValues().apply {
                put(FileColumns.MIME_TYPE, mime)
                put(FileColumns.MEDIA_TYPE, type)
            }))
        }
        return true
    }

    /** The row of [file]: [values] with what a media scanner reads off the file itself. */
    private fun scanned(file: File, values: ContentValues) = values.apply {
        put(FileColumns.DATA, file.path)
        put(FileColumns.DISPLAY_NAME, file.name)
        put(FileColumns.TITLE, file.nameWithoutExtension)
        put(FileColumns.RELATIVE_PATH, file.parentFile!!.relativeTo(storage).path + "/")
        put(FileColumns.SIZE, file.length())
        put(FileColumns.DATE_ADDED, file.lastModified() / 1000)
        put(FileColumns.DATE_TAKEN, file.lastModified())
        val type = getAsInteger(FileColumns.MEDIA_TYPE)
        if (type == FileColumns.MEDIA_TYPE_AUDIO || type == FileColumns.MEDIA_TYPE_VIDEO) {
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(file.path)
            put(FileColumns.DURATION, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull())
            retriever.release()
        }
    }

    /** The media type that a URI such as content://media/external/video/media names, or null for files. */
    private fun mediaType(uri: Uri) = when (uri.pathSegments[1]) {
        "images" -> FileColumns.MEDIA_TYPE_IMAGE
        "audio" -> FileColumns.MEDIA_TYPE_AUDIO
        "video" -> FileColumns.MEDIA_TYPE_VIDEO
        else -> null
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val where = mutableListOf<String>()
        val args = mutableListOf<String>()
        // The volume segment is never read, so internal and external URIs see the same rows,
        // unlike the platform media store.
        mediaType(uri)?.let { where += "${FileColumns.MEDIA_TYPE} = ?"; args += "$it" }
        uri.lastPathSegment?.toLongOrNull()?.let { where += "${FileColumns._ID} = ?"; args += "$it" }
        // The caller's selection goes last, so its own placeholders take its own arguments.
        selection?.let { where += "($it)"; args += selectionArgs.orEmpty() }
        return db.query("files", projection, where.joinToString(" AND ").ifEmpty { null },
            args.toTypedArray(), null, null, sortOrder)
    }

    /** A new entry: its file is made under the storage folder at its relative_path. */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val file = File(storage, "${values!!.getAsString(FileColumns.RELATIVE_PATH)}/${values.getAsString(FileColumns.DISPLAY_NAME)}")
        file.parentFile!!.mkdirs()
        file.createNewFile()
        val row = scanned(file, ContentValues(values).apply { put(FileColumns.MEDIA_TYPE, mediaType(uri)) })
        return ContentUris.withAppendedId(uri, db.insert("files", null, row))
    }

    /** Opens one entry's file; any URI but an entry's, such as a whole collection's, has none. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = uri.lastPathSegment?.toLongOrNull()?.let {
            query(uri, arrayOf(FileColumns.DATA), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }
        } ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * This stub gives null, while the platform media store answers an entry's MIME type.
     */
    override fun getType(uri: Uri): String? = null
    /**
     * Updating and deleting always throw in this stub, while the platform media store supports
     * both.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException()
}
