/*
 * Computes the size of, and clears, the HTTP server's cache folder under the app's external cache
 * directory, running the file work off the main thread. A caller invokes getCacheSizeAsync or
 * clearCacheAsync with a CacheCallback; each starts a new AsyncTask whose doInBackground resolves
 * the folder through getCacheFolderPath and then measures or empties it. The result reaches the
 * callback in onPostExecute, on the main thread.
 */
package com.dalbefen.nxplayer.network.httpserver

import android.content.Context
import android.os.AsyncTask
import java.io.File

/**
 * Cache helper for HTTP Server cache operations.
 * Performs cache operations asynchronously using AsyncTask to prevent blocking the main thread.
 */
public class CacheManager {

    public companion object {

        public fun getCacheSizeAsync(context: Context, callback: CacheCallback) {
            // A new task is built per call because an AsyncTask instance can run only once; the
            // context is the single execute argument that doInBackground reads.
            CacheSizeTask(callback).execute(context)
        }

        public fun clearCacheAsync(context: Context, callback: CacheCallback) {
            ClearCacheTask(callback).execute(context)
        }


        /**
         * Gets the HTTP Server cache folder path.
         * Creates the folder if it doesn't exist.
         */
        public fun getCacheFolderPath(context: Context): String {
            val cacheDir = context.externalCacheDir
            val folder = File(cacheDir, ServerConfig.CACHE_FOLDER_NAME)
            // Creation runs only when the folder is missing, so the .nomedia marker, which keeps
            // Android's media scanner out, is written once; any exception is swallowed and the
            // path is returned either way.
            if (!folder.exists()) {
                try {
                    folder.mkdirs()
                    // Create .nomedia file in cache folder
                    val nomediaFile = File(folder, ".nomedia")
                    nomediaFile.createNewFile()
                } catch (e: Exception) {
                    // Ignore creation errors
                }
            }
            return folder.absolutePath
        }

        private fun clearCache(context: Context): Boolean {
            try {
                // Clear cache folder contents, keeping the folder itself
                deleteRecursively(getCacheFolderPath(context), false)
                // The Boolean results of delete() are never read, so true only means no exception
                // escaped.
                return true
            } catch (e: Exception) {
                return false
            }
        }

        private fun getCacheSize(context: Context): Long {
            // Calculate cache folder size
            return measureFolderSize(getCacheFolderPath(context))
        }

        private fun deleteRecursively(path: String, deleteRootFolder: Boolean) {
            val folder = File(path)
            // listFiles() returns null for a plain file, so files skip the loop and go to
            // delete(); with cache/sub/b.ts, b.ts is removed before sub, and the root stays when
            // deleteRootFolder is false.
            val files: Array<File>? = folder.listFiles()
            if (files != null) {
                for (file in files) {
                    deleteRecursively(file.getAbsolutePath(), true)
                }
            }
            if (deleteRootFolder) {
                folder.delete()
            }
        }

        private fun measureFolderSize(path: String): Long {
            var totalSize: Long = 0

            try {
                val folder = File(path)
                if (folder.exists() && folder.isDirectory()) {
                    val files = folder.listFiles()
                    if (files != null && files.size > 0) {
                        for (file in files) {
                            // Only direct entries are summed; a subfolder adds its own length()
                            // value, not the sizes of the files inside it.
                            totalSize += file.length()
                        }
                    }
                }
            } catch (e: Exception) {
                // Ignore calculation errors
            }

            return totalSize
        }


        /**
         * Callback interface for cache operations.
         */
        public interface CacheCallback {
            public fun onSizeComputed(sizeInBytes: Long)
            public fun onCacheCleared(success: Boolean)
        }

        public class CacheSizeTask(private val callback: CacheCallback) :
            AsyncTask<Context?, Void?, Long?>() {
            override fun doInBackground(vararg params: Context?): Long? {
                // Runs on a worker thread; execute must be given a non-null context first, or the
                // !! throws.
                return getCacheSize(params[0]!!)
            }

            override fun onPostExecute(result: Long?) {
                // getCacheSize always returns a value, so the !! holds here.
                callback.onSizeComputed(result!!)
            }
        }

        public class ClearCacheTask(private val callback: CacheCallback) :
            AsyncTask<Context?, Void?, Boolean>() {
            override fun doInBackground(vararg params: Context?): Boolean {
                return clearCache(params[0]!!)
            }

            override fun onPostExecute(result: Boolean) {
                this@ClearCacheTask.callback.onCacheCleared(result)
            }
        }
    }
}
