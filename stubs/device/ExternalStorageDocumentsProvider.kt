// Stand-in for a phone's external storage documents provider (authority
// "com.android.externalstorage.documents"), which Robolectric lacks. Document id "primary:<path>"
// is that path under the external storage folder. Registered with Robolectric.setupContentProvider;
// test class path only.
package com.teltatia.huifu.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException

class ExternalStorageDocumentsProvider : ContentProvider() {
    override fun onCreate() = true

    private fun file(documentId: String) =
        File(Environment.getExternalStorageDirectory(), documentId.removePrefix("primary:"))

    /** The document's own row, or with a URI ending in /children, a row for each child. */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val id = DocumentsContract.getDocumentId(uri)
        val documents = if (uri.lastPathSegment == "children") {
            file(id).listFiles().orEmpty().map { "$id/${it.name}" }
        } else {
            listOf(id).filter { file(it).exists() }
        }
        // With no projection, this stub gives five columns and no COLUMN_FLAGS, unlike the
        // platform's external storage provider, whose default document projection includes flags.
        val columns = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE)
        val cursor = MatrixCursor(columns)
        for (document in documents) {
            val file = file(document)
            cursor.addRow(columns.map { column ->
                when (column) {
                    Document.COLUMN_DOCUMENT_ID -> document
                    Document.COLUMN_DISPLAY_NAME -> file.name
                    Document.COLUMN_MIME_TYPE -> if (file.isDirectory) Document.MIME_TYPE_DIR else
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
                            ?: "application/octet-stream"
                    Document.COLUMN_LAST_MODIFIED -> file.lastModified()
                    Document.COLUMN_SIZE -> file.length()
                    else -> null
                }
            })
        }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

    /** DocumentsContract.deleteDocument comes here. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != DocumentsContract.METHOD_DELETE_DOCUMENT) return super.call(method, arg, extras)
        val uri = extras!!.getParcelable(DocumentsContract.EXTRA_URI, Uri::class.java)!!
        if (!file(DocumentsContract.getDocumentId(uri)).deleteRecursively()) throw FileNotFoundException(uri.toString())
        return null
    }

    /**
     * This stub gives null for every URI, unlike a platform documents provider, which answers the
     * document's MIME type.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException()
}
