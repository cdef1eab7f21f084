/*
 * Builds the http URLs that clients use to reach the sharing server's playlist, search and command
 * routes, and keeps the server's current port in companion state. findFreePort probes ports from
 * DEFAULT_PORT upward and stores the first free one in serverPort, which getServerPort,
 * getServerAddress, getServerUrl and isServerPortBusy then read. The URL builders take an address
 * string and add DEFAULT_PORT only when it carries no colon, which pairs with getServerAddress
 * leaving the port out when it equals DEFAULT_PORT. Media type pairs are encoded into a path
 * segment by getMediaCode and read back by parseMediaType and parseSubType.
 */
package com.dalbefen.nxplayer.network.httpserver

import android.content.Context
import app.media.MediaType
import app.media.PrefUtils
import app.media.model.MediaFilter
import app.sorting.CategoryType
import com.dalbefen.ffplayer.R
import java.io.IOException
import java.net.NetworkInterface
import java.net.ServerSocket

/**
 * Global Constants and Utility methods for HTTP Server functionality.
 */
public class ServerConfig {

    public companion object {

        /**
         * Shared by every caller in the process; it holds DEFAULT_PORT until storeServerPort
         * changes it.
         */
        private var serverPort = DEFAULT_PORT

        public const val DEFAULT_PORT: Int = 8080
        public const val PLAYLIST_PATH: String = "/playlist/"
        public const val FAVORITES_PATH: String = "/favorites/"
        public const val AUDIO_PATH: String = "/audio/"
        public const val VIDEO_PATH: String = "/video/"
        public const val IMAGE_PATH: String = "/image/"
        public const val SEARCH_PATH: String = "/search/"
        public const val RESOURCE_PATH: String = "/resource/"
        public const val THUMBNAIL_PATH: String = "/thumbnail/"
        public const val COMMAND_PATH: String = "/COMMAND/"
        public const val STOP_SHARING_COMMAND: String = "stopsharing"
        public const val PLAY_STREAM_COMMAND: String = "playstream"
        public const val PLAY_CONTROL_PATH: String = "playcontrol/"

        public const val APP_ID_PARAM: String = "appid"
        public const val VERSION_PARAM: String = "version"

        public const val PLAYLIST_FILE_SUFFIX: String = "/playlist.m3u"

        // Cache folder name
        public const val CACHE_FOLDER_NAME: String = "httpserver"

        // Resources folder name
        public const val RESOURCES_FOLDER: String = "resources"

        public const val PLAYLIST_M3U_PATH: String = "/playlist/playlist.m3u"

        public const val FAVORITES_PLAYLIST_PATH: String = "/favorites/playlist.m3u"

        public const val AUDIO_PLAYLIST_PATH: String = "/audio/playlist.m3u"
        public const val VIDEO_PLAYLIST_PATH: String = "/video/playlist.m3u"
        public const val IMAGE_PLAYLIST_PATH: String = "/image/playlist.m3u"

        public fun getServerPort(): Int {
            return serverPort
        }

        public fun getFavoritesPlaylistUrl(ipAddr: String): String {
            if (ipAddr.contains(":")) {
                return "http://" + ipAddr + FAVORITES_PLAYLIST_PATH;
            } else {
                return "http://" + ipAddr + ":" + DEFAULT_PORT + FAVORITES_PLAYLIST_PATH;
            }
        }

        public fun getPlaylistM3uUrl(ipAddr: String): String {
            if (ipAddr.contains(":")) {
                return "http://" + ipAddr + PLAYLIST_M3U_PATH;
            } else {
                return "http://" + ipAddr + ":" + DEFAULT_PORT + PLAYLIST_M3U_PATH;
            }
        }

        public fun getAppIdUrl(ipAddr: String): String {
            if (ipAddr.contains(":")) {
                return "http://" + ipAddr + COMMAND_PATH + APP_ID_PARAM;
            } else {
                return "http://" + ipAddr + ":" + DEFAULT_PORT + COMMAND_PATH + APP_ID_PARAM;
            }
        }

        public fun getSearchPlaylistUrl(ipAddr: String, keyWord: String): String {
            // The keyword is inserted without any URL encoding, between "/search/" and
            // "/playlist.m3u".
            return getSearchUrl(ipAddr) + keyWord + PLAYLIST_FILE_SUFFIX;
        }

        public fun getStopSharingUrl(ipAddr: String): String {
            if (ipAddr.contains(":")) {
                return "http://" + ipAddr + COMMAND_PATH + STOP_SHARING_COMMAND;
            } else {
                return "http://" + ipAddr + ":" + DEFAULT_PORT + COMMAND_PATH + STOP_SHARING_COMMAND;
            }
        }

        public fun toRelativePath(ipAddr: String, uri: String): String {
            var ip: String = ipAddr
            var uri: String = uri
            ip = if (ip.contains(":"))
                "http://" + ip
            else
                "http://" + ip + ":" + DEFAULT_PORT

            if (uri.startsWith(ip)) {
                uri = uri.substring(7);
                uri = uri.substring(uri.indexOf("/"))
            }
            return uri
        }

        public fun getPlayControlUrl(ipAddr: String): String {
            if (ipAddr.contains(":")) {
                return "http://" + ipAddr + COMMAND_PATH + PLAY_CONTROL_PATH;
            } else {
                return "http://" + ipAddr + ":" + DEFAULT_PORT + COMMAND_PATH + PLAY_CONTROL_PATH;
            }
        }

        public fun getPlayStreamUrl(ipAddr: String, uri: String): String {
            if (ipAddr.contains(":")) {
                // The uri is appended right after "playstream" with no separator added.
                return "http://" + ipAddr + COMMAND_PATH + PLAY_STREAM_COMMAND + uri;
            } else {
                return "http://" + ipAddr + ":" + DEFAULT_PORT + COMMAND_PATH + PLAY_STREAM_COMMAND + uri;
            }
        }

        public fun getServerAddress(): String? {
            var ip = getLocalIpAddress()
            if (ip != null) {
                // The port is added only when it differs from DEFAULT_PORT, so the result can be
                // passed straight to the URL builders above, which supply 8080 when no colon is
                // present.
                ip += if (getServerPort() == DEFAULT_PORT) "" else ":" + getServerPort()
            }
            return ip
        }

        public fun getServerUrl(): String? {
            var url = getLocalIpAddress()
            if (url != null) {
                // Unlike getServerAddress, this form always spells out the port.
                url = "http://$url:${getServerPort()}"
            }
            return url
        }

        // Finds a free port starting at DEFAULT_PORT, stores it and returns it
        public fun findFreePort(): Int {
            var port: Int = DEFAULT_PORT

            // Each call starts again from DEFAULT_PORT and binds, then closes, a ServerSocket;
            // with 8080 and 8081 in use the loop settles on 8082. The port is only known to be
            // free at the moment of the probe, since the socket is closed before anything else
            // binds it.
            do {
                var portFound = false
                try {
                    val socket = ServerSocket(port)
                    socket.close();
                    portFound = true;
                } catch (e: IOException) {
                    port++
                }

                if (portFound) {
                    break;
                }
            } while (true)

            // The value is stored before it is read back, so later getServerPort calls return the
            // same port.
            storeServerPort(port)
            return getServerPort()
        }

        // With sharing off no server holds the port, so the next start takes a free one
        public fun disableServer() {
            findFreePort()
        }

        public fun getPlaylistUrl(playlist: MediaFilter): String {
            return getPlaylistUrlByName(playlist.getName())
        }

        public fun getPlaylistUrlByName(playlistName: String): String {
            return PLAYLIST_PATH + playlistName + PLAYLIST_FILE_SUFFIX
        }

        public fun getMediaCode(mediaType: MediaType, subType: MediaType): String {
            // Equal types give the type's name; different types give "_", both short codes and
            // "_", which is four characters when each short code is one character.
            return if (mediaType == subType) mediaType.getName()!! else "_" + mediaType.getShortCode() + subType.getShortCode() + "_"
        }

        public fun parseMediaType(album: String): MediaType {
            // Only a four-character "_xy_" segment is treated as a pair, so this reverses
            // getMediaCode only for one-character short codes; an unknown code (ANY) or any other
            // segment falls back to fromName.
            if (album.length == 4 && album.startsWith("_") && album.endsWith("_")) {
                // Multiple types
                val parentType = album.substring(1, 2)
                val type = MediaType.fromCode(parentType)

                if (type != MediaType.ANY) {
                    return type!!;
                }
            }
            return MediaType.fromName(album)
        }

        public fun parseSubType(album: String): MediaType {
            if (album.length == 4 && album.startsWith("_") && album.endsWith("_")) {
                // Multiple types
                val parentType = album.substring(1, 2)
                val type = MediaType.fromCode(parentType)
                val subType = album.substring(2, 3)
                val subTypedMedia = MediaType.fromCode(subType)

                // The sub type is returned only when both codes are known; otherwise the whole
                // segment is looked up by name, as in parseMediaType.
                if (type != MediaType.ANY && subTypedMedia != MediaType.ANY) {
                    return subTypedMedia!!;
                }
            }

            return MediaType.fromName(album)
        }

        public fun isServerPortBusy(context: Context): Boolean {
            var portBusy = false
            val enabled = PrefUtils.getBoolean2(
                context,
                context.getString(R.string.pref_key_networksharing_enableserver),
                false
            )
            // With sharing disabled in preferences no probe is made and the port counts as free;
            // when enabled, any holder of the stored port, this app's own server included, makes
            // the bind fail and the result true.
            if (enabled == true) {
                try {
                    val socket = ServerSocket(getServerPort());
                    socket.close();
                } catch (e: IOException) {
                    portBusy = true
                }
            }
            return portBusy;
        }

        internal fun storeServerPort(p: Int) {
            serverPort = p
        }

        public fun getCategoryPlaylistUrl(
            ipAddr: String,
            mediaType: MediaType,
            categoryType: CategoryType
        ): String {
            if (ipAddr.contains(":")) {
                // The path is the media type name, then the category key, then "/playlist.m3u".
                return "http://" + ipAddr + "/" + mediaType.getName() + "/" + categoryType.key + PLAYLIST_FILE_SUFFIX;
            } else {
                return "http://" + ipAddr + ":" + DEFAULT_PORT + "/" + mediaType.getName() + "/" + categoryType.key + PLAYLIST_FILE_SUFFIX;
            }
        }

        public fun getSearchUrl(ipAddr: String): String {
            if (ipAddr.contains(":")) {
                return "http://" + ipAddr + SEARCH_PATH;
            }
            return "http://" + ipAddr + ":" + DEFAULT_PORT + SEARCH_PATH;
        }

        private fun getLocalIpAddress(): String? {
            try {
                val en = NetworkInterface.getNetworkInterfaces();
                while (en.hasMoreElements()) {
                    val networkInterface = en.nextElement();
                    val inetAddresses = networkInterface.getInetAddresses();
                    val name: String = networkInterface.getName();

                    // Only interfaces whose names contain "wlan" or "eth" are searched, and the
                    // first non-loopback address without a colon is returned; if none is found, or
                    // enumeration throws, the result is null, which getServerAddress and
                    // getServerUrl pass on.
                    if (name.contains("wlan") || name.contains("eth")) {
                        while (inetAddresses.hasMoreElements()) {
                            val inetAddress = inetAddresses.nextElement();
                            if (!inetAddress.isLoopbackAddress) {
                                val ip = inetAddress.getHostAddress();
                                if (ip.indexOf(':') < 0) {
                                    // We must skip IPv6
                                    return ip;
                                }
                            }
                        }
                    }
                }
            } catch (ex: Exception) {
            }
            return null;
        }
    }

}
