/*
 * Downloads a URL into the public Downloads folder through FileDownloader. When
 * TimeUtils.isScopedStorage() is true, it writes to a pending MediaStore Downloads entry;
 * otherwise it writes to a plain file. The init block checks free space, opens the output stream
 * and starts the download at once. The listener it installs cancels downloads that are too large,
 * forwards progress, and at the end either publishes metadata or removes the partial output. The
 * uri field links openOutputStream, updateMetadata and deleteFile in the MediaStore case, and
 * fileName links them in the plain-file case.
 */
package app.media.mapping

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.storage.StorageManager
import android.provider.MediaStore
import app.media.MediaUtils
import app.media.MediaItem
import app.media.MediaType
import app.media.TimeUtils
import java.io.File
import java.io.FileOutputStream

class MediaDownloader @JvmOverloads constructor(
    private val context: Context,
    private val url: String,
    fileName: String? = null,
    callback: Callback
) {
    private val fileName: String
    /**
     * Assigned only when a stream opens. If the space check or openOutputStream fails, it stays
     * uninitialized and reading it throws UninitializedPropertyAccessException.
     */
    lateinit var mClient: FileDownloader
    /**
     * Set by openOutputStream in MediaStore mode; it stays null in file mode or when the insert
     * returns null.
     */
    private var uri: Uri? = null

    interface Callback {
        fun onProgress(bytesCopied: Long, bytesTotal: Long)
        fun onFinished(success: Boolean)
    }

    companion object {
        fun getDownloadDirectory(): String =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath

        /**
         * Takes the text after the last slash as the name, so a URL ending "/a/song.mp3" maps to
         * "song.mp3" under Downloads. It ignores any custom fileName passed to the constructor.
         */
        fun getLocalPath(url: String): String {
            return MediaUtils.getCanonicalPathSafe(
                File(
                    getDownloadDirectory(),
                    url.substring(url.lastIndexOf("/") + 1)
                )
            )
        }
    }

    init {
        // When no name is given, the last URL segment is used. A URL without a slash is used
        // whole, because lastIndexOf returns -1 and the substring then starts at 0.
        this.fileName = fileName
            ?: url.substring(url.lastIndexOf("/") + 1)
        if (hasEnoughSpace()) {
            // Captured by the listener so the size check runs once, on the first progress report
            // whose total is positive.
            var firstProgress: Boolean = true
            val fos: FileOutputStream? = openOutputStream()
            if (fos != null) {
                mClient = FileDownloader(url, fos, object : FileDownloader.DownloadListener {
                    override fun onProgress(downloaded: Long, total: Long) {
                        // Cancel once the announced size turns out not to fit, keeping a 50 MB margin
                        if (firstProgress && total > 0) {
                            // Example: with 300 MiB available and an announced total of 280 MiB,
                            // 280 > 250, so the download is cancelled. Cancelling only sets a
                            // flag, so the transfer stops after the next read and ends with
                            // success false, which deletes the partial output. If
                            // getAvailableBytes fell back to 0, any positive total is cancelled.
                            if (total > getAvailableBytes() - 50 * 1024 * 1024) {
                                this@MediaDownloader.mClient.cancel()
                            }

                            firstProgress = false
                        }
                        callback.onProgress(downloaded, total)
                    }

                    override fun onFinished(success: Boolean, notFound: Boolean) {
                        // The client callback runs before the output is finalized or deleted, so
                        // at that moment a MediaStore entry may still be pending.
                        callback.onFinished(success)
                        if (success) {
                            updateMetadata()
                        } else {
                            deleteFile()
                        }
                    }

                    override fun onFileReady(data: String, success: Boolean) {}
                })
            } else {
                callback.onFinished(false)
            }
        } else {
            callback.onFinished(false)
        }
    }

    /**
     * Returns null when no stream could be opened; init then reports failure without starting a
     * download.
     */
    private fun openOutputStream(): FileOutputStream? {
        var fos: FileOutputStream? = null
        if (TimeUtils.isScopedStorage()) {
            val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            val resolver = context.contentResolver
            val values = ContentValues()
            values.put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            // The entry stays pending until updateMetadata sets IS_PENDING back to 0.
            values.put(MediaStore.Downloads.IS_PENDING, 1)
            values.put(
                MediaStore.Downloads.MIME_TYPE, MediaUtils.getMimeTypeForPath(
                    fileName
                )
            )
            uri = resolver.insert(collection, values)
            if (uri != null) {
                try {
                    val pfd = context.contentResolver.openFileDescriptor(uri!!, "w", null)
                    if (pfd != null) {
                        fos = FileOutputStream(pfd.fileDescriptor)
                    }
                } catch (ignored: Exception) {
                }
                // Removes the inserted entry when no writable descriptor was obtained, so no empty
                // pending row is left behind.
                if (fos == null) {
                    resolver.delete(uri!!, null, null)
                }
            }
        } else {
            try {
                fos = FileOutputStream(File(getDownloadDirectory(), fileName))
            } catch (ignored: Exception) {
            }
        }
        return fos
    }

    /**
     * Returns 0 when the lookup throws, which makes hasEnoughSpace false.
     */
    private fun getAvailableBytes(): Long {
        var availableBytes: Long = 0
        try {
            if (TimeUtils.isScopedStorage()) {
                val sm = context.getSystemService(
                    Context.STORAGE_SERVICE
                ) as StorageManager
                val dir = File(getDownloadDirectory())

                // In MediaStore mode the figure is the allocatable space of the volume holding
                // Downloads; otherwise it is the directory's free space.
                availableBytes = sm.getAllocatableBytes(
                    sm.getUuidForPath(dir)
                )
            } else {
                val dir = File(getDownloadDirectory())
                availableBytes = dir.freeSpace
            }
        } catch (ignored: Exception) {
        }
        return availableBytes
    }

    private fun deleteFile() {
        // Falls back to deleting the plain file when uri is null, even in MediaStore mode.
        if (TimeUtils.isScopedStorage() && uri != null) {
            val resolver = context.contentResolver
            resolver.delete(uri!!, null, null)
        } else {
            MediaUtils.deleteIfWritable(File(getDownloadDirectory(), fileName))
        }
    }

    private fun updateMetadata() {
        // Publishes only in MediaStore mode; in file mode the written file is left as it is.
        if (TimeUtils.isScopedStorage() && uri != null) {
            val mediaItem = MediaItem()
            mediaItem.setSource(context, uri.toString())
            mediaItem.loadMetadata()

            val values = ContentValues()
            // Clears the pending flag in every case, even when metadata cannot be loaded, so the
            // download becomes visible anyway.
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            if (mediaItem.isLoaded()) {
                // Audio gets artist and album when non-empty, plus duration; video gets duration
                // and size; images get size; any other type only loses the pending flag.
                when (mediaItem.getType()) {
                    MediaType.AUDIO -> {
                        if (!mediaItem.getArtist().isNullOrEmpty()) {
                            values.put(MediaStore.Downloads.ARTIST, mediaItem.getArtist())
                        }
                        if (!mediaItem.getAlbum().isNullOrEmpty()) {
                            values.put(MediaStore.Downloads.ALBUM, mediaItem.getAlbum())
                        }
                        values.put(MediaStore.Downloads.DURATION, mediaItem.getDuration())
                    }

                    MediaType.VIDEO -> {
                        values.put(MediaStore.Downloads.DURATION, mediaItem.getDuration())
                        values.put(MediaStore.Downloads.WIDTH, mediaItem.getWidth())
                        values.put(MediaStore.Downloads.HEIGHT, mediaItem.getHeight())
                    }

                    MediaType.IMAGE -> {
                        values.put(MediaStore.Downloads.WIDTH, mediaItem.getWidth())
                        values.put(MediaStore.Downloads.HEIGHT, mediaItem.getHeight())
                    }
                    else -> {
                    }
                }
            }
            val resolver = context.contentResolver
            resolver.update(uri!!, values, null, null)
        }
    }

    fun hasEnoughSpace(): Boolean {
        // The threshold is 100 MiB (104,857,600 bytes) and is checked before anything is opened.
        // The later 50 MiB margin in onProgress is compared against the announced size.
        return getAvailableBytes() > 100 * 1024 * 1024
    }
}
