/*
 * Stands in for androidx.core's FileProvider (androidx.core is not served here): it hands out
 * content URIs for files under the app's cacheDir and serves those files read-only to the apps
 * the URIs are granted to. The manifest registers it under the "<package>.cards" authority.
 */
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File

class FileProvider : ContentProvider() {

    override fun onCreate() = true

    /** The file's display name and size, for the columns asked (both when none are). */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = fileOf(context!!, uri)
        val columns = (projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            .filter { it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE }
        return MatrixCursor(columns.toTypedArray(), 1).apply {
            addRow(columns.map { if (it == OpenableColumns.DISPLAY_NAME) file.name else file.length() })
        }
    }

    /** The type the file's extension names, else bytes. */
    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileOf(context!!, uri).extension.lowercase())
            ?: "application/octet-stream"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (mode != "r") throw SecurityException("read-only: $uri")
        return ParcelFileDescriptor.open(fileOf(context!!, uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()

    companion object {
        /** `content://<authority>/<path under cacheDir>`; a file outside the cacheDir is refused. */
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val root = context.cacheDir.canonicalFile
            val path = file.canonicalFile.relativeToOrNull(root)?.invariantSeparatorsPath
            require(path != null && !path.startsWith("..") && path.isNotEmpty()) { "Not under the cacheDir: $file" }
            return Uri.Builder().scheme("content").authority(authority).path(path).build()
        }

        /** The file a URI names, when it lies under the cacheDir. */
        private fun fileOf(context: Context, uri: Uri): File {
            val root = context.cacheDir.canonicalFile
            val file = File(root, uri.path ?: "").canonicalFile
            if (!file.startsWith(root) || file == root) throw SecurityException("Not under the cacheDir: $uri")
            return file
        }
    }
}
