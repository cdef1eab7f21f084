package com.dalbefen.nxplayer.network.httpserver

import android.content.Context
import android.net.Uri
import app.media.MediaType
import app.media.MediaUtils
import app.media.PrefUtils
import app.media2.StoreProvider
import com.dalbefen.ffplayer.R
import com.dalbefen.nxplayer.network.httpserver.command.HttpRequestRouter
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.Response.Status
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * A http server
 */
class FileHttpServer(private val context: Context, port: Int) : NanoHTTPD(port), HttpServerContract {

    //will start on demand
    private var started = false
    //file provider
    private var provider: HttpFileProvider? = null

    //constants
    private val mimeType = "application/octet-stream"

    init {
        //initialize request router
        val store = StoreProvider.getStore(context.applicationContext)
        HttpRequestRouter(store, this, context)
        //start provider once
        provider?.start()
    }

    //create stream response that accepts byte ranges
    private fun newStreamResponse(status: Status, mime: String, stream: InputStream?
            , length: Long): Response {
        val res = NanoHTTPD.newFixedLengthResponse(status, mime, stream, length)
        res.addHeader("Accept-Ranges", "bytes")
        return res
    }

    //create simple text response
    private fun newTextResponse(status: Status, mime: String, text: String?): Response {
        return NanoHTTPD.newFixedLengthResponse(status, mime, text)
    }

    /**
     * Route the request to different output
     *
     * @param uri    request path
     * @param params request headers
     */
    private fun routeRequest(uri: String, params: Map<String, String>?): Response {
        var fpath: String?
        if (uri.endsWith("/")) {//root page
            return serveIndexPage()
        } else if (uri.endsWith("/favicon.ico")) {//favicon
            fpath = if (context.getString(R.string.app_type) == "tvpro") {
                provider?.getResourcePath("/resource/faviconpro.ico")
            } else {
                provider?.getResourcePath("/resource/favicon.ico")
            }
            return if (fpath != null) {
                serveFileContent(fpath, params, mimeType)
            } else {
                newTextResponse(Status.FORBIDDEN
                        , "text/plain", "FORBIDDEN: Reading file failed.")
            }
            //audio file
        } else if (provider?.isAudio(uri) ?: throw NullPointerException()) {
            fpath = provider?.getFilePath(uri)
            return if (fpath != null) {
                serveFileContent(fpath, params, mimeType)
            } else {
                newTextResponse(Status.FORBIDDEN
                        , "text/plain", "FORBIDDEN: Reading file failed.")
            }
            //image file
        } else if (provider?.isImage(uri) ?: throw NullPointerException()) {
            val ret = provider?.runCommand(uri)
            return NanoHTTPD.newFixedLengthResponse(ret)
            //video file
        } else if (provider?.isVideo(uri) ?: throw NullPointerException()) {
            fpath = provider?.getResourcePath(uri)
            return if (fpath != null) {
                serveFileContent(fpath, params, mimeType)
            } else {
                newTextResponse(Status.FORBIDDEN
                        , "text/plain", "FORBIDDEN: Reading file failed.")
            }
        }
        return serveHttpPage(uri)
    }

    /**
     * Serve the (resource) file content with support of resumable transfer
     *
     * @param path    the file path
     * @param headers request headers
     * @return return the response object
     */
    private fun serveFileContent(path: String, headers: Map<String, String>?, mime: String): Response {
        try {
            //deterministic identifier from file's strong metadata
            val eTag = Integer.toHexString((File(path).absolutePath + File(path).lastModified() + File(path).length()).hashCode())
            var startFrom = 0L
            var endAt = -1L
            var range = headers?.get("range")
            //range property exist
            if (range != null) {
                //verify its startswith
                if (range.startsWith("bytes=")) {
                    //cut it starting from bytes
                    range = range.substring(6)
                    //find the '-'
                    val minus = range.indexOf('-')
                    //if exist
                    if (minus > 0) {
                        try {
                            //cut start value
                            startFrom = range.substring(0, minus).toLong()
                            try {
                                //cut end value
                                endAt = range.substring(minus + 1).toLong()
                            } catch (ignored: NumberFormatException) {
                                //no valid end value, keep the start value
                                endAt = -1
                            }
                        } catch (ignored: NumberFormatException) {
                            //if error reset to default
                            startFrom = 0
                            endAt = -1
                        }
                    }
                }
            }
            //get file length
            val fileLen = File(path).length()
            //if range is requested
            if (range != null && startFrom >= 0) {
                //verify its suitable
                if (startFrom >= fileLen) {//if not
                    //return response with NOT SATISFIABLE status
                    val rangeWrongResponse = newTextResponse(Status.RANGE_NOT_SATISFIABLE, "text/plain", "")
                    rangeWrongResponse.addHeader("Content-Range", "bytes 0-0/$fileLen")
                    rangeWrongResponse.addHeader("ETag", eTag)
                    return rangeWrongResponse
                } else {//if ok
                    //if no end is given serve up to the end of file
                    if (endAt < 0) endAt = fileLen - 1
                    //get valid range
                    var newLen = endAt - startFrom + 1
                    if (newLen < 0) newLen = 0
                    val dataLen = newLen
                    var fis: InputStream?
                    //open stream
                    fis = provider?.openStream(path)
                    fis?.skip(startFrom)
                    //create explicit response
                    val result = newStreamResponse(Status.PARTIAL_CONTENT, mime, fis, fileLen)
                    result.addHeader("Content-Length", "" + dataLen)
                    result.addHeader("Content-Range", "bytes $startFrom-$endAt/$fileLen")
                    result.addHeader("ETag", eTag)

                    return result
                }
            } else {
                //if request didn't contains range
                //compare eTag with the client's cached one
                if (eTag == headers?.get("if-none-match")) {
                    //client cache is still valid
                    return newTextResponse(Status.NOT_MODIFIED, mime, null)
                } else {
                    //open stream
                    val fis = provider?.openStream(path)
                    //if ok
                    if (fis != null) {
                        //create response
                        val result = newStreamResponse(Status.OK, mime, fis, fileLen)
                        result.addHeader("Content-Length", "" + fileLen)
                        result.addHeader("ETag", eTag)
                        return result
                    }
                }
            }
        } catch (e: IOException) {
            //return an error response if exception occurs
            return newTextResponse(Status.FORBIDDEN, "text/plain", "FORBIDDEN: Reading file failed.")
        }

        return newTextResponse(Status.FORBIDDEN, "text/plain", "FORBIDDEN: Reading file failed.")
    }

    /**
     * Serve the page using http page provider
     *
     * @param path file path
     * @return response
     */
    private fun serveHttpPage(path: String): Response {
        val content = provider?.getPageContent(path)
        return if (!content.isNullOrEmpty()) {
            NanoHTTPD.newFixedLengthResponse(content)
        } else newTextResponse(Status.FORBIDDEN, "text/plain", "FORBIDDEN: Reading file failed.")
    }

    /**
     * Serve the home page using http page provider
     *
     * @return response
     */
    private fun serveIndexPage(): Response {
        return NanoHTTPD.newFixedLengthResponse(provider?.home)
    }

    override fun serve(session: IHTTPSession?): Response {
        //retrieve uri
        val uri = session?.uri
        //retrieve query
        val query = session?.queryParameterString
        //extract request file path
        val target = if (query != null && query.length > 0) uri + "?" + query else uri
        //retrieve request method
        val method = session?.method
        //retrieve all headers
        val headers = session?.headers
        //only support GET method
        return if (method!! == Method.GET) {
            //check if the uri is exist as a file in storage
            val re = File(target!!)
            if (!re.isFile || !re.exists()) {//if not
                //route the request
                return routeRequest(target, headers)
            } else {
                //serve the file itself only when it's a known media type and a shared library item
                return if (MediaUtils.getUriMediaType(Uri.fromFile(re)) != MediaType.ANY && provider?.isShared(target) == true) {
                    serveFileContent(target, headers, mimeType)
                } else {
                    newTextResponse(Status.FORBIDDEN, "text/plain", "FORBIDDEN: Reading file failed.")
                }
            }
        } else {
            super.serve(session)
        }
    }

    /**
     * Re init the http provider
     */
    fun refresh() {
        provider?.refresh()
    }

    @Throws(IOException::class)
    override fun start() {
        val context = context
        if (!started) {
            super.start()
            started = true
        }
        PrefUtils.putBoolean(context, context.getString(R.string.pref_key_networksharing_enableserver), true)
    }

    override fun stop() {
        val context = context
        if (started) {
            super.stop()
            started = false
        }
        provider?.stop()
        PrefUtils.putBoolean(context, context.getString(R.string.pref_key_networksharing_enableserver), false)
    }

    override fun attach(provider: HttpFileProvider) {
        this.provider = provider
    }

}
