package app.media.mapping

import android.os.AsyncTask
import android.os.Build
import java.io.DataInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.net.URL

/**
 * The download starts inside the constructor on the AsyncTask thread pool; progress and finish
 * callbacks run on the main thread.
 */
class FileDownloader {
    private var task: DownloadTask? = null
    private val localPath: String?
    private var appendMode: Boolean

    /**
     * With neither stream nor path, only the first 4096 bytes are read, decoded as UTF-8 and
     * delivered through onFileReady.
     */
    constructor(remoteUrl: String, callback: DownloadListener) : this(
        remoteUrl,
        null,
        null,
        callback,
        false
    )

    /**
     * appendMode is what selects the short timeouts, 3 s connect and 5 s read.
     */
    constructor(remoteUrl: String, callback: DownloadListener, appendMode: Boolean) : this(
        remoteUrl,
        null,
        null,
        callback,
        appendMode
    )

    /**
     * Constructor for download with Stream
     *
     * @param remoteUrl       Remote url
     * @param localFileStream Stream for the download
     * @param callback        Callback to invoke when the download ends
     */
    constructor(remoteUrl: String, localFileStream: FileOutputStream, callback: DownloadListener) : this(
        remoteUrl,
        localFileStream,
        null,
        callback,
        false
    )

    /**
     * Constructor for download with Path
     *
     * @param remoteUrl      Remote url
     * @param destinationPath Path where the file will be saved
     * @param callback        Callback to invoke when the download ends
     */
    constructor(remoteUrl: String, destinationPath: String?, callback: DownloadListener) : this(
        remoteUrl,
        null,
        destinationPath,
        callback,
        false
    )

    /**
     * Constructor for download with File Stream
     *
     * @param remoteUrl       Remote url
     * @param localFileStream Stream for the download
     * @param destinationPath      Path where the file will be saved, used instead of the stream when not empty
     * @param callback        Callback to invoke when the download ends
     */
    constructor(
        remoteUrl: String,
        localFileStream: FileOutputStream?,
        destinationPath: String?,
        callback: DownloadListener,
        appendMode: Boolean
    ) {
        var stream = localFileStream
        var launchTask: Boolean = true
        this.localPath = destinationPath
        this.appendMode = appendMode
        // A non-empty path replaces any given stream and deletes an existing file first. If
        // opening fails, no task is created, onFinished(false, true) runs synchronously and
        // cancel() does nothing.
        if (this.localPath != null && !this.localPath.isEmpty()) {
            launchTask = true
            try {
                val file = File(this.localPath)
                if (file.exists()) {
                    file.delete()
                }
                stream = FileOutputStream(File(this.localPath))
            } catch (e: Exception) {
                launchTask = false
                stream = null
            }
        }
        if (launchTask) {
            task = DownloadTask(remoteUrl, stream, callback, appendMode)
            task?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            callback.onFinished(false, true)
        }
    }

    fun cancel() {
        task?.cancel()
    }

    interface DownloadListener {
        fun onProgress(downloaded: Long, total: Long)

        /**
         * Callback invoked when the download is finished
         * @param success   true if download succeeded, false otherwise
         * @param notFound  true if the remote file was not found or the local file could not be created
         */
        fun onFinished(success: Boolean, notFound: Boolean)

        fun onFileReady(data: String, success: Boolean)
    }

    /**
     * AsyncTask implementation for downloading the file
     */
    private class DownloadTask(
        private val url: String,
        private val localFileStream: FileOutputStream?,
        private val callback: DownloadListener,
        private val shortTimeout: Boolean
    ) :
        AsyncTask<Void?, Long?, Boolean>() {
        private var cancelled = false
        private var totalBytes: Long = 0
        private var content: String? = null
        private var notFound = false
        /**
         * Cancel the download
         * Actual download is cancelled next time data is read
         */
        fun cancel() {
            // This is not AsyncTask.cancel, so onPostExecute still runs and reports failure.
            this.cancelled = true
        }

        override fun onPreExecute() {}

        override fun doInBackground(vararg voids: Void?): Boolean {
            return download()
        }

        private fun download(): Boolean {
            var input: DataInputStream? = null
            var res: Boolean = true
            try {
                val connection =
                    URL(url.replace(" ", "%20")).openConnection()
                if (shortTimeout) {
                    connection.connectTimeout = 3000
                    connection.readTimeout = 5000
                } else {
                    connection.connectTimeout = 25000
                    connection.readTimeout = 30000
                }
                input = DataInputStream(connection.getInputStream())
                val buffer = ByteArray(4096)
                // -1 when the server sends no length; before N a length above Int.MAX_VALUE also
                // reads as -1.
                totalBytes =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        connection.getContentLengthLong()
                    else
                        connection.getContentLength().toLong()
                var totalRead: Long = 0
                if (localFileStream != null) {
                    var i: Int
                    do {
                        i = input.read(buffer)
                        if (i > 0) {
                            localFileStream.write(buffer, 0, i)
                            totalRead += i.toLong()
                            publishProgress(totalRead)
                        }
                    } while (i > 0 && !cancelled)
                    // A cancel arriving after the last chunk still reports failure.
                    if (cancelled) {
                        res = false
                    }
                } else {
                    // Without a stream only the first chunk is read, as text
                    val i = input.read(buffer)
                    if (i > 0) {
                        content = String(buffer, 0, i, Charsets.UTF_8)
                        // totalRead is 0 here, so the progress equals the chunk length.
                        publishProgress(totalRead + i)
                    }
                }
            } catch (e: Exception) {
                if (e is FileNotFoundException) {
                    // HttpURLConnection raises this for a 404 response.
                    notFound = true
                }
                res = false
            }

            // Runs on success and failure alike and closes a caller-supplied stream too.
            try {
                if (input != null) input.close()
                if (localFileStream != null) localFileStream.close()
            } catch (ignored: Exception) {
            }
            return res
        }

        private fun finish(success: Boolean) {
            // onFileReady always comes before onFinished, and only when text was read.
            if (content != null) {
                callback.onFileReady(content!!, success)
            }
            callback.onFinished(success, notFound)
        }

        override fun onPostExecute(aBoolean: Boolean) {
            finish(aBoolean)
        }

        override fun onProgressUpdate(vararg values: Long?) {
            if (values[0] != null) {
                callback.onProgress(values[0]!!, totalBytes)
            }
        }
    }
}
