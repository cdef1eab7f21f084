/*
 * Answers the server's resource and thumbnail requests by turning a request path into the path of
 * a local file, or null when nothing applies. Resource paths go to playlistFile, which copies the
 * named app asset into a cache folder once and returns that copy. Thumbnail paths go to
 * resolveMedia, which checks the media file and then chooses a cached thumbnail, a newly decoded
 * one, the file itself or a placeholder. Placeholders take the same playlistFile route.
 */
package com.dalbefen.nxplayer.network.httpserver.command

import android.content.Context
import android.net.Uri
import app.media.MediaType
import app.media.MediaUtils
import app.media.ThumbnailCache
import app.media.TimeUtils
import app.media2.MediaDatabaseProxy
import com.dalbefen.nxplayer.app.App
import com.dalbefen.nxplayer.network.httpserver.ServerConfig
import com.dalbefen.nxplayer.thumbnail.ThumbnailLoader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

/**
 * The MediaCategoryManager built in init is used here only to split paths.
 */
class ResourceHandler(repository: MediaDatabaseProxy, mContext: Context) : CommandResponder {
    private val categories: MediaCategoryManager
    private val context: Context

    // Copies the named asset into the cache file unless that file already exists
    private fun ensureCachedAsset(name: String, dst: File): Boolean {
        // An existing cache file is reused without comparing it to the asset; the root asset list
        // is read only when the file is missing.
        if (!MediaUtils.existsSafe(dst)) {
            val assets = context.assets.list("")
            if (assets != null && assets.contains(name)) {
                copyAssetToFile(name, dst)
            }
        }
        // The file is checked again, so a failed copy, which deletes its partial file, yields
        // false.
        return MediaUtils.existsSafe(dst)
    }

    /**
     * Streams the asset into dst in 2048-byte chunks until read returns zero or less. On any
     * exception the partial file is deleted and false is returned.
     */
    private fun copyAssetToFile(name: String, dst: File): Boolean {
        var `is`: InputStream? = null
        var os: OutputStream? = null
        var sz = 0
        try {
            `is` = context.assets.open(name)
            os = FileOutputStream(dst)
            val buffer = ByteArray(2048)
            do {
                sz = `is`.read(buffer)
                if (sz > 0) {
                    os.write(buffer, 0, sz)
                }
            } while (sz > 0)
            `is`.close()
            os.close()
            return true
        } catch (e: Exception) {
            dst.delete()
        } finally {
            `is`?.close()
            os?.close()
        }
        return false
    }

    private fun ensureCacheDir(name: String): File {
        // getExternalCacheDir can return null, and File(null, name) then treats name as a relative
        // path.
        val root = context.getExternalCacheDir()
        val dir = File(root, name)
        if (!dir.exists()) {
            try {
                dir.mkdirs()
                // The .nomedia marker keeps media scanners from indexing cached images. Errors are
                // swallowed, so the returned folder may not exist.
                File(dir, ".nomedia").createNewFile()
            } catch (e: Exception) {}
        }
        return dir
    }

    /**
     * Each read re-checks the folder and may create it, because nothing is stored in a field.
     */
    private val thumbnailCacheDir: File
        // Cache folder that receives the copied asset files
        private get() {
            return ensureCacheDir(ServerConfig.RESOURCES_FOLDER)
        }

    /**
     * Choices in order: a cached thumbnail, then a newly decoded and saved one when the cache has
     * space. Otherwise audio and video get their placeholder, and an image gets its own path.
     */
    private fun resolveThumbnail(path: String, mediaType: MediaType): String? {
        val thumbnailPath: String = ThumbnailCache.getThumbnailName(context, path)
        val thumbnailFile = File(thumbnailPath)
        if (ThumbnailCache.hasThumbnail(App.getApplication(), path)) {
            // A cached thumbnail of zero length is not served; the placeholder is returned
            // instead.
            return if (thumbnailFile.length() > 0) thumbnailPath else playlistFile(
                getPlaceholderPath(mediaType))
        } else if (ThumbnailCache.hasFreeSpace()) {
            val uri = Uri.parse(path)
            val bitmap = ThumbnailLoader.decodeBitmap(App.getApplication(), uri)
            if (bitmap != null && ThumbnailCache.saveThumbnail(context, path, bitmap)) {
                return thumbnailPath
            }
        }
        return if (mediaType != MediaType.IMAGE) playlistFile(getPlaceholderPath(mediaType)) else path
    }

    private fun isResourcePath(path: String): Boolean = path.startsWith(ServerConfig.RESOURCE_PATH)

    // Check that the incoming request asks for the thumbnail of a media file
    private fun isMediaPath(path: String): Boolean = path.startsWith(ServerConfig.THUMBNAIL_PATH)

    // Returns the local path of the cached asset named by the second part of the path
    private fun playlistFile(path: String): String? {
        // "/resource/placeholder.jpg" splits into ["resource", "placeholder.jpg"], so the asset is
        // placeholder.jpg. Any other number of parts returns null, and the first part is not
        // checked.
        val actions = categories.splitCommand(path)
        if (actions.size == 2) {
            val fileName = actions[1]
            val groupFile = File(thumbnailCacheDir, fileName)
            if (ensureCachedAsset(fileName, groupFile)) return groupFile.absolutePath
        }
        return null
    }

    // Resolves a thumbnail request to a local file path
    private fun resolveMedia(path: String): String? {
        // Keeps the prefix's last character, so a prefix ending in "/" leaves an absolute path.
        val localPath = path.substring(ServerConfig.THUMBNAIL_PATH.length - 1)
        val realFile = File(localPath)
        // && binds tighter than ||. Under scoped storage, a file that exists but is not readable
        // still passes.
        if (MediaUtils.canReadSafe(realFile) || TimeUtils.isScopedStorage() && MediaUtils.existsSafe(
                realFile)) {
            val mediaType = MediaUtils.getPathMediaType(localPath)
            when (mediaType) {
                MediaType.AUDIO, MediaType.VIDEO -> return resolveThumbnail(
                    localPath,
                    mediaType)

                MediaType.IMAGE -> {
                    // GIF images are served as they are
                    if (MediaUtils.isGifPath(localPath)) return localPath
                    return resolveThumbnail(localPath,
                        mediaType)
                }

                else -> {}
            }
            // Other types, such as STREAM, get the placeholder chosen for their type. A missing
            // file returns null below.
            return playlistFile(getPlaceholderPath(mediaType))
        }
        return null
    }

    // Returns the local file for a resource or thumbnail request, or null if the request is not recognized
    override fun respond(command: String): String? {
        // Resource paths are tested first, so a path that matches both prefixes is served as a
        // resource.
        if (isResourcePath(command)) {
            return playlistFile(command)
        } else if (isMediaPath(command)) return resolveMedia(command)
        return null
    }

    /**
     * Uses the same two tests as respond, but respond may still return null for an accepted
     * command.
     */
    fun canHandle(command: String): Boolean {
        return isResourcePath(command) || isMediaPath(command)
    }

    companion object {
        /**
         * AUDIO and STREAM get their own images, and every other type gets the default JPEG.
         * playlistFile resolves the result to a cached asset.
         */
        fun getPlaceholderPath(mediaType: MediaType): String {
            var path = "/resource/placeholder.jpg"
            when (mediaType) {
                MediaType.AUDIO -> path = "/resource/placeholderaudio.png"
                MediaType.STREAM -> path = "/resource/placeholderstreaming.png"
                else -> {}
            }
            return path
        }
    }

    /**
     * Sets both fields. thumbnailCacheDir is a getter, so it reads context only when called.
     */
    init {
        this.context = mContext
        categories = MediaCategoryManager(repository)
    }
}
