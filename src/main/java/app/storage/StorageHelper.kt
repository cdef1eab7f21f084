package app.storage

import android.content.Context

/**
 * fileExists always answers false, and getStoragePath always answers null.
 */
object StorageHelper {
    fun initStorage(context: Context, path: String?) {}
    fun fileExists(fileName: String): Boolean = false
    fun getStoragePath(context: Context): String? = null
}
