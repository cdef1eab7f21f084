/*
 * Turns command-path requests from the HTTP server into actions on the device and returns a text
 * reply for each. respond strips ServerConfig.COMMAND_PATH, then dispatches on the rest: stop
 * sharing, remote player control, stream playback, or app type and version queries. Stream names
 * are first offered to an optional CommandCallback, which must be set through setCallback before
 * it can take part. Anything else is passed to MediaUtils or, for "?url=" references, downloaded
 * first. Every playback path ends in openPlayer, which starts the player activity for the resolved
 * name and media type.
 */
package com.dalbefen.nxplayer.network.httpserver.command

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.media.mapping.FileDownloader
import app.media.MediaUtils
import app.media.MediaType
import com.dalbefen.ffplayer.R
import com.dalbefen.nxplayer.network.httpserver.HttpFileService
import com.dalbefen.nxplayer.network.httpserver.ServerConfig
import com.dalbefen.nxplayer.player.PlayerIntents
import com.dalbefen.nxplayer.player.remote.CommandHandler
import java.io.File
import java.util.Timer
import java.util.TimerTask

class HttpCommandHandler(val mContext: Context) : CommandResponder {

    /**
     * Stays null unless the app_type string starts with "tv", so control commands answer "KO" on
     * other builds.
     */
    private var player: CommandHandler? = null
    /**
     * Optional; when null, stream names skip category resolution and go straight to the path and
     * url branches.
     */
    private var callback: CommandCallback? = null

    init {
        val isTvApp = mContext.getString(R.string.app_type).startsWith("tv")
        if (isTvApp) {
            player = CommandHandler(mContext)
        }
    }

    override fun respond(command: String): String = processCommand(command)

    fun setCallback(callback: CommandCallback) {
        this.callback = callback
    }

    /**
     * Example: COMMAND_PATH + PLAY_CONTROL_PATH + "x" strips both prefixes and passes "x" to the
     * player. Branches are tested in order, so a data string matching two prefixes takes the
     * first.
     */
    private fun processCommand(cmd: String): String {

        if (!isCommand(cmd)) return "Failed to respond this cmdContent."

        val data = cmd.substring(ServerConfig.COMMAND_PATH.length)

        if (ServerConfig.STOP_SHARING_COMMAND == data) {

            stopSharingService()

            return mContext.getString(R.string.stopsharing_success)

        } else if (data.startsWith(ServerConfig.PLAY_CONTROL_PATH)) {

            val tmp = data.substring(ServerConfig.PLAY_CONTROL_PATH.length)

            return handleTvCommand(tmp)

        } else if (data.startsWith(ServerConfig.PLAY_STREAM_COMMAND)) {
            // On non-TV builds a stream request falls through to the failure string at the end.
            if (mContext.getString(R.string.app_type).startsWith("tv")) {
                val tmp = data.substring(ServerConfig.PLAY_STREAM_COMMAND.length)

                return handleFileRequest(tmp)
            }

        } else if (data.startsWith(ServerConfig.APP_ID_PARAM)) {

            return mContext.getString(R.string.app_type)

        } else if (data.startsWith(ServerConfig.VERSION_PARAM)) {

            return mContext.getString(R.string.versionName)
        }

        return "Failed to respond this cmdContent."
    }

    fun isCommand(command: String): Boolean {
        return command.startsWith(ServerConfig.COMMAND_PATH)
    }

    /**
     * The elvis operator yields "KO" when player is null or handleCommand returns null.
     */
    private fun handleTvCommand(cmdContent: String?): String {

        return player?.handleCommand(cmdContent!!) ?: "KO"
    }

    private fun handleFileRequest(fileName: String): String {

        var name: String? = fileName
        var type = MediaType.ANY

        val callback = this.callback

        // A resolved but disabled category clears name, so the request ends in "KO" without
        // opening anything.
        if (callback != null && callback.canHandle(fileName)) {
            val cat = callback.resolve(fileName)
            if (cat.isEnabled) {
                name = cat.title
                type = cat.mediaSubType
            } else {
                name = null
            }
        } else if (fileName.startsWith("?url=")) {
            // Remote media reference: playlists are downloaded before playing
            downloadPlaylist(fileName)
            return "OK"
        } else {
            // With no callback match, the media type is guessed from the path itself.
            type = MediaUtils.resolvePathMediaType(fileName)
        }

        if (name != null) {
            openPlayer(name!!, type)
            return "OK"
        }

        return "KO"
    }

    /**
     * Only M3U playlists are downloaded into the external cache; any other locator is played
     * directly from its URL.
     */
    private fun downloadPlaylist(fileName: String) {
        val locator = MediaUrlCodec.decode(fileName)
        if (MediaUtils.isM3uPlaylist(locator.url)) {
            val targetName = MediaUtils.getFileName(locator.url)
            val cacheDir = mContext.externalCacheDir
            // Canonical paths are compared, so the download is skipped silently unless the target
            // resolves to a child of the cache directory. Appending the separator stops a sibling
            // directory whose name merely begins with the cache path from matching.
            val localPlaylistFile = MediaUtils.getCanonicalPathSafe(
                File(cacheDir, targetName)
            )
            val cachePath = MediaUtils.getCanonicalPathSafe(cacheDir ?: File(""))
            if (!localPlaylistFile.startsWith(cachePath + File.separator)) {
                return
            }
            // Spaces are percent-encoded before the URL goes to the downloader.
            val remoteUrl = locator.url.replace(" ", "%20")
            FileDownloader(remoteUrl, localPlaylistFile, object : FileDownloader.DownloadListener {
                override fun onFileReady(data: String, flag: Boolean) {
                }

                override fun onProgress(total: Long, done: Long) {
                }

                // The player opens the local copy only on success; failures are dropped without a
                // reply.
                override fun onFinished(success: Boolean, flag: Boolean) {
                    if (success) {
                        openPlayer(
                            localPlaylistFile,
                            locator.mediaType
                        )
                    }
                }
            })
        } else {
            openPlayer(locator.url, locator.mediaType)
        }
    }

    private fun openPlayer(fileName: String, type: MediaType) {
        val intent = PlayerIntents.createIntent(mContext, type)

        val data = Bundle().apply {
            try {
                putString("fileName", fileName)
                putBoolean("player.isRemote", true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        intent.putExtras(data)
        // The new-task flag lets startActivity work when mContext is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        mContext.startActivity(intent)
    }

    /**
     * The stop runs on a Timer thread after 1000 ms, so processCommand returns its success string
     * before the service stops. Errors from stopService are swallowed.
     */
    private fun stopSharingService() {
        Timer().schedule(object : TimerTask() {
            override fun run() {
                try {
                    val intent = Intent(mContext, HttpFileService::class.java)
                    intent.action = HttpFileService.ACTION_STOP
                    mContext.stopService(intent)
                } catch (e: Exception) {
                }
            }
        }, 1000)
    }

    /**
     * canHandle is checked before resolve, so resolve only sees names the implementer has
     * accepted.
     */
    interface CommandCallback {

        fun canHandle(command: String): Boolean
        fun resolve(command: String): CategoryDescriptor
    }
}
