/*
 * Stores JPEG thumbnails in a folder under the app's external cache directory, and can report the
 * cache's size or clear it on background tasks. Each file is named by the hash code of the media's
 * display name, so lookups and writes need only the URI. requestCacheSize and clearCacheAsync
 * start an AsyncTask: doInBackground does the file work, and onPostExecute passes the result to
 * the Callback. Sizing and clearing also cover a folder with the same name under the app
 * directory.
 */
package app.media

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import com.dalbefen.nxplayer.app.App
import java.io.File
import java.io.FileOutputStream

class ThumbnailCache {

  companion object {

    interface Callback {
      fun onSizeComputed(size: Long)
      fun onCleared(cleared: Boolean)
    }

    /**
     * The task must be executed with a Context, because doInBackground forces params[0] to
     * non-null.
     */
    class ClearTask(private val callback: Callback) : AsyncTask<Context, Void, Boolean>() {
      override fun doInBackground(vararg params: Context?): Boolean {
        return deleteCacheFolders(params[0]!!)
      }

      override fun onPostExecute(result: Boolean) {
        notifyCleared(result)
      }

      protected fun notifyCleared(value: Boolean) {
        callback.onCleared(value)
      }
    }

    class SizeTask(private val callback: Callback) : AsyncTask<Context, Void, Long>() {
      override fun doInBackground(vararg params: Context?): Long {
        return computeCacheSize()
      }

      override fun onPostExecute(result: Long?) {
        callback.onSizeComputed(result!!)
      }
    }

    private const val CACHE_FOLDNAME = "thumbnails"
    private const val RESERVE_FREE: Long = 100

    fun requestCacheSize(context: Context, callback: Callback) {
      SizeTask(callback).execute(context)
    }

    fun clearCacheAsync(context: Context, callback: Callback) {
      ClearTask(callback).execute(context)
    }

    fun getCacheFolder(): String {
      val app = App.getApplication()
      val cache = app.externalCacheDir

      val folder = File(cache, CACHE_FOLDNAME)
      // The folder and its .nomedia marker are made only when the folder is missing, which keeps
      // media scanners out of it. Failures are ignored, and the path is returned either way.
      if (!folder.exists()) {
        try {
          folder.mkdirs()
          val nomedia = File(folder, ".nomedia")
          nomedia.createNewFile()
        } catch (e: Exception) {
        }
      }

      return folder.absolutePath
    }

    fun getThumbnailName(context: Context, uriString: String): String {
      val name = MediaUtils.getDisplayName(context, Uri.parse(uriString))
      // Only the display name feeds the hash, so two URIs with the same display name resolve to
      // the same thumbnail file.
      val imgname = name.hashCode().toString()

      val path = File(getCacheFolder(), imgname)
      return MediaUtils.getFileName(path)
    }

    fun hasFreeSpace(): Boolean {
      var result = false
      val RESERVE = RESERVE_FREE * 1024 * 1024

      try {
        val cache = File(getCacheFolder())
        val free = cache.freeSpace
        // Any exception leaves the result false, so saveThumbnail refuses to write when free space
        // can't be read.
        result = (free > RESERVE)
      } catch (e: Exception) {
      }

      return result
    }

    fun hasThumbnail(context: Context, uriString: String): Boolean {
      val name = MediaUtils.getDisplayName(context, Uri.parse(uriString))
      val imgname = name.hashCode().toString()

      val path = File(getCacheFolder(), imgname)

      return MediaUtils.existsSafe(path)
    }

    fun saveThumbnail(context: Context, uripath: String?, thumbnail: Bitmap?): Boolean {
      if (!hasFreeSpace()) return false

      val name = MediaUtils.getDisplayName(context, Uri.parse(uripath))

      // The raw name is passed on, and writeThumbnail hashes it the same way that hasThumbnail and
      // getThumbnailName do.
      return writeThumbnail(name, thumbnail)
    }

    private fun writeThumbnail(imgname: String, thumbnail: Bitmap?): Boolean {
      if (thumbnail == null)
        return false

      try {
        val imgid = imgname.hashCode().toString()
        val path = File(getCacheFolder(), imgid)
        // Overwrites any existing file at that name and compresses at JPEG quality 60.
        FileOutputStream(path).use { stream ->
          thumbnail.compress(Bitmap.CompressFormat.JPEG, 60, stream)
        }
        return true
      } catch (e: Exception) {
        return false
      }
    }

    // Removes the deprecated thumbnail folder in the app directory and empties the current cache folder.
    private fun deleteCacheFolders(context: Context): Boolean {
      try {
        val appdir = File(MediaUtils.getAppDirectory(), CACHE_FOLDNAME)
        // The old folder is removed along with its contents. The current cache folder keeps itself
        // and loses only what is inside it.
        deleteRecursively(appdir.absolutePath, true)
        deleteRecursively(getCacheFolder(), false)

        return true
      } catch (e: Exception) {
        return false
      }
    }

    private fun deleteRecursively(path: String, recursive: Boolean) {
      val folder = File(path)

      // listFiles returns null for a plain file, so the recursion ends at files. Each child is
      // deleted with recursive set to true.
      folder.listFiles()?.forEach { entry ->
        deleteRecursively(entry.absolutePath, true)
      }

      if (recursive) {
        folder.delete()
      }
    }

    private fun computeCacheSize(): Long {
      val appdir = File(MediaUtils.getAppDirectory(), CACHE_FOLDNAME)

      // Calling getCacheFolder here may create the cache folder if it is missing.
      return folderSize(appdir.absolutePath) + folderSize(getCacheFolder())
    }

    private fun folderSize(path: String): Long {
      var result: Long = 0
      try {
        val folder = File(path)
        if (folder.exists() && folder.isDirectory) {
          // Only the lengths of direct children are summed; subfolders are not walked.
          folder.listFiles()?.forEach { f -> result += f.length() }
        }
      } catch (e: Exception) {
      }

      return result
    }
  }
}
