/*
 * Serves one local media file, chosen by mUri, over HTTP through NanoHTTPD. Every GET returns that
 * same file whatever path is requested, and other methods go to NanoHTTPD's default serve.
 * serveFile handles a single byte range, answering 206 or 416, and answers full requests with 200
 * or 304 based on an ETag. start and stop are guarded by a flag so repeated calls do nothing.
 */
package app.media.mapping

import android.net.Uri
import app.media.MediaUtils
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method
import fi.iki.elonen.NanoHTTPD.Response
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.ServerSocket

class MediaHttpServer : NanoHTTPD {
    /**
     * Read on every GET, so setUri changes the served file for later requests without restarting
     * the server.
     */
    private var mUri: Uri? = null
    private var started: Boolean = false

    constructor(port: Int) : super(port)

    constructor(port: Int, uri: Uri) : this(port) {
        this.mUri = uri
    }

    @Throws(IOException::class)
    override fun start() {
        if (!started) {
            super.start()
            this.started = true
        }
    }

    override fun stop() {
        if (started) {
            super.stop()
            started = false
        }
    }

    /**
     * The stream reads from target, but available() reports the range length instead of the bytes
     * left in the file.
     */
    class LimitedFileInputStream(@JvmField val limit: Long, sourceFile: File?, target: File?) :
        FileInputStream(target) {
        override fun available(): Int {
            return limit.toInt()
        }
    }


    /**
     * Advertises byte-range support on every streamed response, both 200 and 206.
     */
    private fun newStreamResponse(status: Response.Status, mimeType: String, stream: InputStream, totalBytes: Long): Response {
        return newFixedLengthResponse(status, mimeType, stream, totalBytes).also {
            it.addHeader("Accept-Ranges", "bytes")
        }
    }

    private fun newFixedResponse(status: Response.Status, mimeType: String, content: String?): Response {
        val res = newFixedLengthResponse(status, mimeType, content)
        return res
    }

    private fun serveFile(uri: String?, header: Map<String, String>?, file: File, mime: String): Response {
        var res: Response
        try {
            // Calculate etag
            val etag = Integer.toHexString((file.absolutePath + file.lastModified() + file.length()).hashCode())

            // Support (simple) skipping:
            var startFrom: Long = 0
            var endAt: Long = -1
            // The header is looked up by its lowercase name.
            var range = header?.get("range")
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length)
                    val minus = range.indexOf('-')
                    try {
                        // Only a range with a start number is parsed. For "bytes=100-", startFrom
                        // becomes 100 and the empty end throws, leaving endAt at -1. A range of
                        // "bytes=-500" has minus at 0, so nothing is parsed and the file is sent
                        // from offset 0 as partial content.
                        if (minus > 0) {
                            startFrom = range.substring(0, minus).toLong()
                            endAt = range.substring(minus + 1).toLong()
                        }
                    } catch (ignored: NumberFormatException) {
                    }
                }
            }

            // Change return code and add Content-Range header when skipping is requested
            val fileLen = file.length()
            if (range != null && startFrom >= 0) {
                // Example: for a 1000-byte file, "bytes=1000-1200" gets 416 with Content-Range
                // "bytes 0-0/1000".
                if (startFrom >= fileLen) {
                    res = newFixedResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "")
                    res.addHeader("Content-Range", "bytes 0-0/" + fileLen)
                    res.addHeader("ETag", etag)
                } else {
                    if (endAt < 0) {
                        endAt = fileLen - 1
                    }
                    // Example: "bytes=200-499" gives newLen 300; the stream skips 200 bytes, and
                    // Content-Range becomes "bytes 200-499/1000". If the end is below the start,
                    // the length is clamped to 0.
                    var newLen = endAt - startFrom + 1
                    if (newLen < 0) {
                        newLen = 0
                    }

                    val stream: LimitedFileInputStream = LimitedFileInputStream(newLen, file, file)
                    stream.skip(startFrom)
                    res = newStreamResponse(Response.Status.PARTIAL_CONTENT, mime, stream, newLen)
                    res.addHeader("Content-Length", "" + newLen)
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen)
                    res.addHeader("ETag", etag)
                }
            } else {
                // A 304 answer is only possible without a Range header.
                if (etag == header?.get("if-none-match"))
                    res = newFixedResponse(Response.Status.NOT_MODIFIED, mime, null)
                else {
                    res = newStreamResponse(Response.Status.OK, mime, FileInputStream(file), fileLen)
                    res.addHeader("Content-Length", "" + fileLen)
                    res.addHeader("ETag", etag)
                }
            }
        } catch (ioe: IOException) {
            // Any IOException while opening or skipping the file becomes a 403 plain-text
            // response.
            res = newFixedResponse(Response.Status.FORBIDDEN, "text/plain", "FORBIDDEN: Reading file failed.")
        }

        return res
    }

    override fun serve(session: IHTTPSession?): Response {
        val uri = session?.uri
        val method: Method? = session?.method
        val header: Map<String, String>? = session?.headers

        if (method!! == Method.GET) {
            return serveFile(uri, header, File(MediaUtils.uriToPath(this.mUri)), MediaUtils.getMimeType(this.mUri))
        }
        return super.serve(session)
    }

    fun setUri(uri: Uri) {
        mUri = uri
    }

    companion object {
        fun findFreePort(): Int {
            // Tries ports downward from 8078 until a ServerSocket binds, then closes it and
            // returns that number. For example, if 8078 is busy and 8077 is free, it returns 8077.
            var port = 8078
            do {
                var success = false
                try {
                    ServerSocket(port).close()
                    success = true
                } catch (ignored: IOException) {
                    port--
                }
            } while (!success)
            return port
        }
    }
}
