// Stand-in for androidx.core.content.FileProvider, not the real library: getUriForFile and a
// ContentProvider that serves the files under the roots named in the provider's
// android.support.FILE_PROVIDER_PATHS xml (files-path, cache-path, external-files-path,
// external-cache-path).
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.FileNotFoundException

/**
 * Unlike the real class, this stub has no attachInfo check, so an exported provider or one lacking
 * grantUriPermissions is not refused.
 */
open class FileProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    /**
     * An unknown root gives FileNotFoundException here, whereas the real class throws
     * IllegalArgumentException.
     */
    private fun file(uri: Uri): File =
        roots(context!!, uri.authority!!).fileFor(uri) ?: throw FileNotFoundException("No root for $uri")

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String {
        val extension = file(uri).extension.lowercase()
        // The apk fallback exists only in this stub. The real class returns
        // application/octet-stream whenever MimeTypeMap has no type.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            ?: if (extension == "apk") "application/vnd.android.package-archive" else "application/octet-stream"
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = file(uri)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val cursor = MatrixCursor(columns, 1)
        // Unknown projection columns are kept here with null values, whereas the real class drops
        // them.
        cursor.addRow(columns.map { if (it == OpenableColumns.SIZE) file.length() else if (it == OpenableColumns.DISPLAY_NAME) file.name else null })
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("No external inserts")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException("No external updates")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = if (file(uri).delete()) 1 else 0

    private class Roots(val authority: String, val roots: Map<String, File>) {
        fun uriFor(file: File): Uri {
            val path = file.canonicalPath
            val (name, root) = roots.entries
                .filter { path == it.value.path || path.startsWith(it.value.path + File.separator) }
                .maxByOrNull { it.value.path.length }
                ?.let { it.key to it.value }
                ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            val relative = path.removePrefix(root.path).trimStart(File.separatorChar)
            return Uri.Builder().scheme("content").authority(authority).encodedPath("/" + Uri.encode(name) + "/" + Uri.encode(relative, "/")).build()
        }

        fun fileFor(uri: Uri): File? {
            val segments = uri.pathSegments
            if (segments.isEmpty()) return null
            val root = roots[segments[0]] ?: return null
            val file = File(root, segments.drop(1).joinToString(File.separator)).canonicalFile
            if (file.path != root.path && !file.path.startsWith(root.path + File.separator)) throw SecurityException("Resolved path jumped beyond configured root")
            return file
        }
    }

    companion object {
        private const val META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS"

        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri = roots(context, authority).uriFor(file)

        private fun roots(context: Context, authority: String): Roots {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
            // Falling back to an xml resource named file_paths exists only in this stub. The real
            // class throws when the meta-data is missing.
            val resource = info?.metaData?.getInt(META_DATA_FILE_PROVIDER_PATHS, 0)?.takeIf { it != 0 }
                ?: context.resources.getIdentifier("file_paths", "xml", context.packageName).takeIf { it != 0 }
                ?: throw IllegalArgumentException("Missing $META_DATA_FILE_PROVIDER_PATHS meta-data for $authority")
            val roots = LinkedHashMap<String, File>()
            context.resources.getXml(resource).use { parser ->
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.eventType != XmlPullParser.START_TAG) continue
                    val base = when (parser.name) {
                        "files-path" -> context.filesDir
                        "cache-path" -> context.cacheDir
                        "external-files-path" -> context.getExternalFilesDir(null)
                        "external-cache-path" -> context.externalCacheDir
                        else -> null
                    } ?: continue
                    val name = parser.getAttributeValue(null, "name") ?: continue
                    val path = parser.getAttributeValue(null, "path") ?: ""
                    roots[name] = File(base, path).canonicalFile
                }
            }
            return Roots(authority, roots)
        }
    }
}
