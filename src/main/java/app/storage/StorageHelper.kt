package app.storage

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import app.media.MediaUtils
import java.io.File

/**
 * Edits media files with another app: fileExists decides whether Edit is offered, initStorage
 * hands the file to an editor, and getStoragePath is the app's own folder.
 */
object StorageHelper {
    fun initStorage(context: Context, path: String?) {
        if (path == null || !fileExists(path)) return
        val file = File(path)
        var uri = Uri.fromFile(file)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, "com.dalbefen.ffplayer.provider", file)
        }
        val intent = Intent(Intent.ACTION_EDIT)
        intent.setDataAndType(uri, MediaUtils.getMimeTypeForPath(path))
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        // No editor installed: nothing happens.
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
        }
    }

    fun fileExists(fileName: String): Boolean = MediaUtils.isFileSafe(File(fileName))

    fun getStoragePath(context: Context): String? = MediaUtils.getAppDirectory()
}
