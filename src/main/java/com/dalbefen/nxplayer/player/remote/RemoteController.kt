/*
 * Controls a player on another device over HTTP. Each action builds a URL from ServerConfig's
 * play-control address for the current ip plus a command word, and hands it to FileDownloader.
 * Successful responses are matched by prefix against the replies CommandHandler produces and
 * forwarded to the matching StateListener method.
 */
package com.dalbefen.nxplayer.player.remote

import android.content.Context
import app.media.MediaType
import app.media.mapping.FileDownloader
import com.dalbefen.nxplayer.network.httpserver.ServerConfig

class RemoteController(context: Context, private var ip: String, private val listener: StateListener) {
    private fun sendRequest(command: String) {
        FileDownloader(command, null, object : FileDownloader.DownloadListener {
            override fun onProgress(progress: Long, total: Long) {
            }

            // Failed responses are dropped silently, so the listener hears nothing for them.
            override fun onFileReady(data: String, success: Boolean) {
                if (success) {
                    handleMessage(data)
                }
            }

            override fun onFinished(succeeded: Boolean, canceled: Boolean) {
            }
        })
    }

    private fun parseBoolean(data: String): Boolean {
        return data.toBoolean()
    }

    /**
     * Any text that is not a whole number, including an empty one, becomes 0.
     */
    private fun parseLong(data: String): Long {
        try {
            return data.toLong()
        } catch (e: Exception) {
        }
        return 0L
    }

    /**
     * Each substring length equals its prefix length, e.g. "position:" has 9 characters, so
     * "position:4200" gives "4200". Plain "OK" or "KO" replies match no prefix and are ignored.
     */
    private fun handleMessage(message: String) {
        if (message.isNotEmpty()) {
            if (message.startsWith("type:")) {
                val data = message.substring(5)
                val type = MediaType.fromName(data)
                listener.setType(type)
            } else if (message.startsWith("title:")) {
                val data = message.substring(6)
                listener.setTitle(data)
            } else if (message.startsWith("position:")) {
                val data = message.substring(9)
                val position = parseLong(data)
                listener.setPosition(position)
            } else if (message.startsWith("duration:")) {
                val data = message.substring(9)
                val duration = parseLong(data)
                listener.setDuration(duration)
            } else if (message.startsWith("isplaying:")) {
                val data = message.substring(10)
                val isPlaying = parseBoolean(data)
                listener.setPlaying(isPlaying)
            } else if (message.startsWith("prevnext:")) {
                val data = message.substring(9)
                val prevNext = parseBoolean(data)
                listener.setPrevNext(prevNext)
            } else if (message.startsWith("state:")) {
                val data = message.substring(6)
                if (data.isNotEmpty()) {
                    val state = PlayerState()
                    // The parse result is not checked, so a partly parsed state still reaches the
                    // listener with defaults for the unread fields.
                    state.parseXml(data)
                    listener.setState(state)
                }
            }
        }
    }

    /**
     * Only requests made after this call use the new address, since each URL is built when its
     * request is made.
     */
    fun setIp(ip: String) {
        this.ip = ip
    }

    fun play() {
        sendRequest(ServerConfig.getPlayControlUrl(ip) + "play")
    }

    fun pause() {
        sendRequest(ServerConfig.getPlayControlUrl(ip) + "pause")
    }

    fun next() {
        sendRequest(ServerConfig.getPlayControlUrl(ip) + "next")
    }

    fun previous() {
        sendRequest(ServerConfig.getPlayControlUrl(ip) + "prev")
    }

    fun getState() {
        sendRequest(ServerConfig.getPlayControlUrl(ip)  + "getstate")
    }

    fun setPosition(position: Long) {
        sendRequest(ServerConfig.getPlayControlUrl(ip) + "setposition/$position")
    }
}
