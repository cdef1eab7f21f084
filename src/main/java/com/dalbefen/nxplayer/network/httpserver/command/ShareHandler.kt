/*
 * Answers playlist commands from the HTTP server by writing M3U files into the cache folder and
 * returning their absolute paths, or null when nothing applies. respond routes a command by its
 * prefix to a builder for the root menu, playlists, media type menus, categories, category items,
 * search or favorites. Each builder reads items from the MediaCategoryManager and turns each one
 * into a PlaylistEntry whose location is the server URL plus a path. It then writes the list
 * through M3uPlaylist. Sharing preferences, which default to true, decide whether a branch answers
 * at all. resolveCommand reuses the playlist and media resolvers with normalize set to true and
 * returns their CategoryDescriptor.
 */
package com.dalbefen.nxplayer.network.httpserver.command

import android.content.Context
import app.media.MediaItem as Media
import app.media.MediaType
import app.media.MediaUtils
import app.media.PrefUtils
import app.media.model.MediaFilter
import app.media.model.MediaItem
import app.media2.MediaDatabaseProxy
import app.playlist.M3uPlaylist
import app.playlist.PlaylistEntry
import app.sorting.CategoryType
import com.dalbefen.ffplayer.R
import com.dalbefen.nxplayer.network.httpserver.CacheManager
import com.dalbefen.nxplayer.network.httpserver.ServerConfig
import java.io.File

// type: playlists, audio, video, images
// type/category
// type/category/<category-item>
// search

class ShareHandler(repository: MediaDatabaseProxy, private val mContext: Context) :
    CommandResponder {
        /**
         * The builders get all their data through this manager: categories, category items,
         * playlists, favorites and search results.
         */
        private val catalog: MediaCategoryManager = MediaCategoryManager(repository)

    /**
     * The preference for each of the three types defaults to true when it is unset. Any other
     * type, such as ANY, reaches the fallback and is always treated as enabled.
     */
    fun isTypeEnabled(type: MediaType): Boolean {
        when (type) {
            MediaType.AUDIO -> return PrefUtils.getBoolean2(mContext, mContext.getString(R.string.pref_key_whattoshare_audio), true)
            MediaType.VIDEO -> return PrefUtils.getBoolean2(mContext, mContext.getString(R.string.pref_key_whattoshare_videos), true)
            MediaType.IMAGE -> return PrefUtils.getBoolean2(mContext, mContext.getString(R.string.pref_key_whattoshare_images), true)
            else -> {}
        }
        return true
    }

    /**
     * Every builder saves its entries through this one call.
     */
    private fun writePlaylist(
        playlist: List<PlaylistEntry>,
        path: File
    ) {
        M3uPlaylist.writePlaylist(path, playlist)
    }

    /**
     * Lists the categories of one kind, for example audio grouped by some CategoryType. Each entry
     * links to a path made from the item's type name, its group key and a title made unique,
     * followed by PLAYLIST_FILE_SUFFIX.
     */
    private fun buildCategoryPlaylist(type: MediaType, categoryType: CategoryType): String {
        val items: List<MediaItem>? = catalog.getCategories(type, categoryType)
        // The file is named after the type alone, which is the same name buildMediaTypePlaylist
        // uses for that type, so the two builders write to the same cache file. The !! throws if
        // getName returns null.
        val playlistPath: File = createPlaylistFile(type.getName()!!)
        val playlist = mutableListOf<PlaylistEntry>()
        val prefix: String = ServerConfig.getServerUrl()!!
        // This set is new on every call and is passed to uniqueTitle for each item, so names
        // handed out earlier in the same playlist are visible to it.
        val usedNames = HashSet<String>()
        // A null or empty result still writes an empty playlist and returns its path, so
        // resolveMediaRequest reports exists as true.
        if (!items.isNullOrEmpty()) {
            for (item in items) {
                val itemName: String = catalog.uniqueTitle(usedNames, item.title)
                val itemPath: String = "/" + item.type.getName() + "/" + item.groupType.key + "/" + itemName + ServerConfig.PLAYLIST_FILE_SUFFIX
                val entry = PlaylistEntry(prefix + itemPath)
                // The numeric field here carries the item's mediaId, and the label is the title
                // localized through the context.
                entry.setInfo(
                    item.mediaId.toLong(),
                    ServerConfig.getMediaCode(item.type, item.category),
                    item.getLocalizedTitle(mContext)
                )
                playlist.add(entry)
            }
        }
        writePlaylist(playlist, playlistPath)
        return playlistPath.absolutePath
    }

    /**
     * Lists the media files of one category. With normalize true, entries are bare canonical local
     * paths with an empty media code. Otherwise each entry is prefixed with the server URL and
     * carries the category's media code.
     */
    private fun buildCategoryItemPlaylist(category: MediaItem, itemName: String, normalize: Boolean): String? {
        val items: List<Media>? = catalog.getCategoryItems(category)
        // For example, type name "audio", group key "artist" and item name "X" give
        // "audio_artist_X", which createPlaylistFile turns into "audio_artist_X_playlist.m3u".
        val playlistPath: File = createPlaylistFile(category.type.getName() + "_" + category.groupType.key + "_" + itemName)
        val playlist = mutableListOf<PlaylistEntry>()
        val prefix: String = if (normalize) "" else ServerConfig.getServerUrl()!!
        if (!items.isNullOrEmpty()) {
            for (item in items) {
                val entry = PlaylistEntry(prefix + MediaUtils.getCanonicalPathSafe(item.getFile()))
                entry.setInfo(
                    item.getDurationMs(), if (normalize) "" else ServerConfig.getMediaCode(
                        category.type,
                        category.category
                    ), item.getTitle()
                )
                playlist.add(entry)
            }
        }
        writePlaylist(playlist, playlistPath)
        return playlistPath.absolutePath
    }

    /**
     * Builds a fixed menu that does not query the catalog, so links appear even for empty
     * categories and a path is always returned. Every type gets FOLDER and FILETYPE. Audio adds
     * ARTIST, ALBUM and GENRE, image adds ARTIST and ALBUM, and any other type gets only the first
     * two.
     */
    private fun buildMediaTypePlaylist(type: MediaType): String? {
        val playlistPath: File = createPlaylistFile(type.getName()!!)
        val playlist = mutableListOf<PlaylistEntry>()
        playlist.add(createFolderEntry(type, CategoryType.FOLDER))
        playlist.add(createFolderEntry(type, CategoryType.FILETYPE))
        when (type) {
            MediaType.AUDIO -> {
                playlist.add(createFolderEntry(type, CategoryType.ARTIST))
                playlist.add(createFolderEntry(type, CategoryType.ALBUM))
                playlist.add(createFolderEntry(type, CategoryType.GENRE))
            }

            MediaType.IMAGE -> {
                playlist.add(createFolderEntry(type, CategoryType.ARTIST))
                playlist.add(createFolderEntry(type, CategoryType.ALBUM))
            }

            else -> {}
        }
        writePlaylist(playlist, playlistPath)
        return playlistPath.absolutePath
    }

    /**
     * Rebuilds one stored playlist with server URLs. It returns null and writes no file when the
     * playlist has no entries, which makes resolvePlaylistRequest report that it does not exist.
     */
    private fun buildPlaylistFile(playlistType: MediaFilter): String? {
        val entries: List<PlaylistEntry?>? = catalog.getPlaylistEntries(playlistType)
        if (entries != null && entries.size > 0) {
            val playlistPath:File = createPlaylistFile("playlist_" + playlistType.name)
            val playlist = mutableListOf<PlaylistEntry>()
            val prefix: String = ServerConfig.getServerUrl()!!
            for (entry in entries) {
                // Each stored path is resolved with the playlist's name and backup flag before the
                // server URL is put in front. The !! throws on a null element of the list.
                var path: String = M3uPlaylist.resolveEntryPath(
                    entry!!.path,
                    playlistType.name,
                    playlistType.isBackup
                )
                val playlistEntry = PlaylistEntry(prefix + path)
                playlistEntry.setInfo(
                    entry.duration,
                    ServerConfig.getMediaCode(
                        playlistType.type,
                        playlistType.subtype
                    ), entry.titleOrName
                )
                playlist.add(playlistEntry)
            }
            writePlaylist(playlist, playlistPath)
            return playlistPath.absolutePath
        }
        return null
    }

    /**
     * Lists every playlist as a link built by getPlaylistUrl. The numeric field holds the
     * playlist's item count rather than a duration. An empty or null list still writes an empty
     * file.
     */
    private fun buildAllPlaylists(): String? {
        val playlists: List<MediaFilter>? = catalog.getPlaylists()
        val playlistPath: File = createPlaylistFile("playlist")
        val playlist = mutableListOf<PlaylistEntry>()
        val prefix: String = ServerConfig.getServerUrl()!!
        if (!playlists.isNullOrEmpty()) {
            for (item in playlists) {
                val entry = PlaylistEntry(prefix + ServerConfig.getPlaylistUrl(item))
                entry.setInfo(
                    item.itemCount.toLong(),
                    ServerConfig.getMediaCode(item.type, item.subtype),
                    item.name
                )
                playlist.add(entry)
            }
        }
        writePlaylist(playlist, playlistPath)
        return playlistPath.absolutePath
    }

    /**
     * Returns null without writing a file when the search matches nothing. In this playlist the
     * album name takes the place of the media code.
     */
    private fun buildSearchPlaylist(query: String): String? {
        val items: List<Media> = catalog.searchMediaFiles(query)
        if (items.size > 0) {
            val playlistPath: File = createPlaylistFile("search")
            val playlist = mutableListOf<PlaylistEntry>()
            val prefix: String = ServerConfig.getServerUrl()!!
            for (item in items) {
                val entry = PlaylistEntry(prefix + MediaUtils.getCanonicalPathSafe(item.getFile()))
                entry.setInfo(item.getDurationMs(), item.getAlbum(), item.getTitle())
                playlist.add(entry)
            }
            writePlaylist(playlist, playlistPath)
            return playlistPath.absolutePath
        }
        return null
    }

    /**
     * Only builds the File object; the file is written later by writePlaylist. For example,
     * "/audio/artist" loses its first slash, each remaining "/" becomes "_", and the result is
     * "audio_artist_playlist.m3u". An empty name gives "playlist.m3u". Only one leading slash is
     * removed.
     */
    private fun createPlaylistFile(playlistName: String): File {
        val cacheDir: String = CacheManager.getCacheFolderPath(mContext)
        var fileName = "playlist.m3u"
        if (playlistName.length != 0) {
            var name: String = playlistName
            if (name.startsWith("/")) {
                name = name.substring(1)
            }
            fileName = name.replace("/", "_") + "_playlist.m3u"
        }
        return File(cacheDir, fileName)
    }

    /**
     * Builds a link to a type's category list at /type/key followed by the suffix. It uses -1 as
     * the numeric field, like the menu entries in buildRootPlaylist, and the type name as the
     * code.
     */
    private fun createFolderEntry(
        category: MediaType,
        itemType: CategoryType
    ): PlaylistEntry {
        var entryUrl: String = "/" + category.getName() + "/" + itemType.key + ServerConfig.PLAYLIST_FILE_SUFFIX
        val entry = PlaylistEntry(ServerConfig.getServerUrl() + entryUrl)
        entry.setInfo(-1, category.getName(), itemType.getLabel(mContext))
        return entry
    }

    /**
     * The routing in respond and in resolveCommand uses this check to decide whether a command
     * goes to resolveMediaRequest.
     */
    private fun isShareRequest(command: String): Boolean {
        return command.startsWith(ServerConfig.AUDIO_PATH) || command.startsWith(ServerConfig.VIDEO_PATH) || command.startsWith(
            ServerConfig.IMAGE_PATH
        )
    }

    /**
     * isSupportedCommand uses this check. It tests the same three prefixes as isShareRequest.
     */
    private fun isShareCommand(command: String): Boolean {
        return command.startsWith(ServerConfig.AUDIO_PATH) || command.startsWith(ServerConfig.VIDEO_PATH) || command.startsWith(
            ServerConfig.IMAGE_PATH
        )
    }

    /**
     * Chooses a result by the number of parts splitCommand returns: two parts give the type menu,
     * three give a category list, and four give the items of one category. Any other count, a
     * disabled type, or a category that cannot be found gives the not-found descriptor. normalize
     * only matters in the four-part branch.
     */
    private fun resolveMediaRequest(command: String, normalize: Boolean): CategoryDescriptor {
        if (isShareRequest(command)) {
            val parsedCommand: List<String> = catalog.splitCommand(command)
            if (parsedCommand.size > 0) {
                val category:MediaType = MediaType.fromName(parsedCommand[0])
                val fileName: String
                var commandTitle: String?
                if (parsedCommand.size == 2) {
                    if (isTypeEnabled(category)) {
                        commandTitle = buildMediaTypePlaylist(category)
                        val exists = !commandTitle.isNullOrEmpty()
                        // For the menu and the category list, the type fills both descriptor
                        // slots. The four-part branch puts the item's category in the second slot
                        // instead.
                        return CategoryDescriptor(exists, commandTitle, category, category)
                    }
                } else if (parsedCommand.size == 3) {
                    if (isTypeEnabled(category)) {
                        val parsedType: CategoryType = CategoryType.parse(parsedCommand[1])
                        commandTitle = buildCategoryPlaylist(category, parsedType)
                        val exists = !commandTitle.isNullOrEmpty()
                        return CategoryDescriptor(exists, commandTitle, category, category)
                    }
                } else if (parsedCommand.size == 4) {
                    // Like the two- and three-part branches, this branch calls isTypeEnabled.
                    val categoryType: CategoryType? = CategoryType.parse(parsedCommand[1])
                    // The third part is the category's name. It serves both to look the category
                    // up and to name the cache file.
                    fileName = parsedCommand[2]
                    // The !! throws when parse gives null for the second part.
                    val item: MediaItem? = catalog.getCategory(category, categoryType!!, fileName)
                    if (item != null && isTypeEnabled(category)) {
                        commandTitle = buildCategoryItemPlaylist(item, fileName, normalize)
                        val exists = !commandTitle.isNullOrEmpty()
                        return CategoryDescriptor(exists, commandTitle, category, item.category)
                    }
                }
            }
        }
        return CategoryDescriptor(false, null, MediaType.ANY, MediaType.ANY)
    }

    /**
     * Returns null when the favorites preference is off. Otherwise it writes a file, even an empty
     * one. Links use each item's tag as the name, with no uniqueTitle step, so duplicate tags give
     * duplicate links.
     */
    private fun buildFavoritesPlaylist(command: String): String? {
        if (PrefUtils.getBoolean2(mContext, mContext.getString(R.string.pref_key_whattoshare_favorites), true)) {
            val favorites: List<MediaItem> = catalog.getAllCategories()
            val playlistPath: File = createPlaylistFile("favorites")
            val playlist = mutableListOf<PlaylistEntry>()
            val prefix: String = ServerConfig.getServerUrl()!!
            if (!favorites.isEmpty()) {
                for (item in favorites) {
                    var itemName = item.tag
                    val itemPath: String = "/" + item.type.getName() + "/" + item.groupType.key + "/" + itemName + ServerConfig.PLAYLIST_FILE_SUFFIX
                    val entry = PlaylistEntry(prefix + itemPath)
                    entry.setInfo(
                        item.mediaId.toLong(),
                        ServerConfig.getMediaCode(item.type, item.category),
                        item.getLocalizedTitle(mContext)
                    )
                    playlist.add(entry)
                }
            }
            writePlaylist(playlist, playlistPath)
            return playlistPath.absolutePath
        }
        return null
    }

    /**
     * The exact PLAYLIST_M3U_PATH lists all playlists. Any other command under PLAYLIST_PATH names
     * one playlist; for example, PLAYLIST_PATH + "Road" + PLAYLIST_FILE_SUFFIX looks up the title
     * "Road".
     */
    private fun resolvePlaylistRequest(command: String, normalize: Boolean): CategoryDescriptor {
        if (command.startsWith(ServerConfig.PLAYLIST_PATH)) {
            var commandTitle: String?

            val exists: Boolean
            if (command == ServerConfig.PLAYLIST_M3U_PATH) {
                // When the playlists preference is off, this branch does not return, and the
                // method falls through to the not-found descriptor.
                if (PrefUtils.getBoolean2(
                        mContext,
                        mContext.getString(R.string.pref_key_whattoshare_playlists),
                        true
                    )
                ) {
                    commandTitle = buildAllPlaylists()
                    exists = !commandTitle.isNullOrEmpty()
                    return CategoryDescriptor(exists, commandTitle, MediaType.ANY, MediaType.ANY)
                }
            } else {
                // This substring needs the command to contain PLAYLIST_FILE_SUFFIX after
                // PLAYLIST_PATH. lastIndexOf returns -1 when the suffix is missing, and then
                // substring throws. The name runs up to the last match of the suffix, so a name
                // that contains the suffix text is kept whole.
                val startIndex: Int = ServerConfig.PLAYLIST_PATH.length
                val pathEndIndex: Int = command.lastIndexOf(
                    ServerConfig.PLAYLIST_FILE_SUFFIX,
                    command.length
                )
                var playlistName = command.substring(startIndex, pathEndIndex)
                val filter = catalog.findPlaylistByTitle(playlistName)
                // An unknown title or a disabled preference also ends in the not-found descriptor.
                if (filter != null && PrefUtils.getBoolean2(mContext, mContext.getString(R.string.pref_key_whattoshare_playlists), true)) {
                    // Normalized requests and stream playlists get the stored playlist's own path
                    // from buildPlaylistPath, and no file is written. Every other playlist is
                    // rewritten with server URLs by buildPlaylistFile.
                    if (normalize || filter.type == MediaType.STREAM) {
                        commandTitle =
                            M3uPlaylist.buildPlaylistPath(playlistName, filter.isBackup)
                        exists = !commandTitle.isNullOrEmpty()
                        return CategoryDescriptor(
                            exists,
                            commandTitle,
                            filter.type,
                            filter.subtype
                        )
                    } else {
                        commandTitle = buildPlaylistFile(filter)
                        exists = !commandTitle.isNullOrEmpty()
                        return CategoryDescriptor(
                            exists,
                            commandTitle,
                            filter.type,
                            filter.subtype
                        )
                    }
                }
            }
        }

        return CategoryDescriptor(false, null, MediaType.ANY, MediaType.ANY)
    }

    /**
     * Builds the top menu in a fixed order: playlists, audio, video, images, favorites. Each link
     * is added only if its preference is on and the catalog returns something. When every section
     * is off or empty, it writes nothing and returns null.
     */
    private fun buildRootPlaylist(): String? {
        val playlist = mutableListOf<PlaylistEntry>()
        val prefix: String = ServerConfig.getServerUrl()!!
        var items: Collection<*>?
        if (PrefUtils.getBoolean2(
                mContext,
                mContext.getString(R.string.pref_key_whattoshare_playlists),
                true
            )
        ) {
            items =  catalog.getPlaylists()
            if (!items.isNullOrEmpty()) {
                val entry = PlaylistEntry(prefix + "/playlist" + ServerConfig.PLAYLIST_FILE_SUFFIX)
                entry.setInfo(-1, "playlist", mContext.getString(R.string.title_playlists))
                playlist.add(entry)
            }
        }
        if (PrefUtils.getBoolean2(mContext, mContext.getString(R.string.pref_key_whattoshare_audio), true)) {
            // A media section counts as present when its FOLDER categories are not empty. The same
            // variable is reused for each section.
            items =
                catalog.getCategories(MediaType.AUDIO, CategoryType.FOLDER)
            if (!items.isNullOrEmpty()) {
                val entry = PlaylistEntry(prefix + ServerConfig.AUDIO_PLAYLIST_PATH)
                entry.setInfo(-1, "audio", mContext.getString(R.string.audio))
                playlist.add(entry)
            }
        }
        if (PrefUtils.getBoolean2(mContext, mContext.getString(R.string.pref_key_whattoshare_videos), true)) {
            items =
                catalog.getCategories(MediaType.VIDEO, CategoryType.FOLDER)
            if (!items.isNullOrEmpty()) {
                val entry = PlaylistEntry(prefix + ServerConfig.VIDEO_PLAYLIST_PATH)
                entry.setInfo(-1, "video", mContext.getString(R.string.video))
                playlist.add(entry)
            }
        }
        if (PrefUtils.getBoolean2(mContext, mContext.getString(R.string.pref_key_whattoshare_images), true)) {
            items =
                catalog.getCategories(MediaType.IMAGE, CategoryType.FOLDER)
            if (!items.isNullOrEmpty()) {
                val entry = PlaylistEntry(prefix + ServerConfig.IMAGE_PLAYLIST_PATH)
                entry.setInfo(-1, "image", mContext.getString(R.string.image))
                playlist.add(entry)
            }
        }
        if (PrefUtils.getBoolean2(
                mContext,
                mContext.getString(R.string.pref_key_whattoshare_favorites),
                true
            )
        ) {
            items =  catalog.getAllCategories()
            // getAllCategories is declared as a non-null list, so isEmpty is called without a null
            // check.
            if (!items.isEmpty()) {
                val entry = PlaylistEntry(prefix + "/favorites" + ServerConfig.PLAYLIST_FILE_SUFFIX)
                entry.setInfo(-1, "favorites", mContext.getString(R.string.favorites))
                playlist.add(entry)
            }
        }
        if (!playlist.isEmpty()) {
            val playlistPath: File = createPlaylistFile("root")
            writePlaylist(playlist, playlistPath)
            return playlistPath.absolutePath
        }
        return null
    }

    /**
     * Needs the search preference and the SEARCH_PATH prefix. The query is the second part, and it
     * is used only when splitting gives exactly three parts.
     */
    private fun buildSearchRequest(command: String): String? {
        if (PrefUtils.getBoolean2(mContext, mContext.getString(R.string.pref_key_whattoshare_search), true)
            && (command.startsWith(ServerConfig.SEARCH_PATH))
        ) {
            val command: List<String> = catalog.splitCommand(command)
            if (command.size == 3) return buildSearchPlaylist(command.get(1))
        }
        return null
    }

    /**
     * The command must first pass isSupportedCommand; after that the first matching branch wins. A
     * command that is exactly the suffix gets the root menu. Both resolvers run with normalize
     * false, so entries carry server URLs, and only the path is returned.
     */
    override fun respond(command: String): String? {
        if (isSupportedCommand(command)) {
            if (command == ServerConfig.PLAYLIST_FILE_SUFFIX) return buildRootPlaylist()
            else if (command.startsWith(ServerConfig.PLAYLIST_PATH)) {
                return resolvePlaylistRequest(command, false).title
            } else if (isShareRequest(command)) {
                return resolveMediaRequest(command, false).title
            } else if (command.startsWith(ServerConfig.SEARCH_PATH)) {
                return buildSearchRequest(command)
            } else if (command.startsWith(ServerConfig.FAVORITES_PATH)) {
                return buildFavoritesPlaylist(command)
            }
        }
        return null
    }

    /**
     * Unlike respond, this does not check isSupportedCommand first. It uses normalize true and
     * handles only playlist and media commands; search, favorites and the root menu get the
     * not-found descriptor.
     */
    fun resolveCommand(command: String): CategoryDescriptor {
        if (command.startsWith(ServerConfig.PLAYLIST_PATH)) {
            return resolvePlaylistRequest(command, true)
        } else if (isShareRequest(command)) {
            return resolveMediaRequest(command, true)
        }
        return CategoryDescriptor(false, null, MediaType.ANY, MediaType.ANY)
    }

    /**
     * Accepts the bare suffix, or any of the listed prefixes when the command also ends with
     * PLAYLIST_FILE_SUFFIX. For example, PLAYLIST_PATH + "x" without the suffix is rejected. The
     * suffix check means that commands reaching resolvePlaylistRequest through respond contain the
     * suffix that its substring step looks for.
     */
    fun isSupportedCommand(command: String): Boolean {
        return command == ServerConfig.PLAYLIST_FILE_SUFFIX || ((command.startsWith(ServerConfig.PLAYLIST_PATH)
                || command.startsWith(ServerConfig.FAVORITES_PATH)
                || command.startsWith(ServerConfig.SEARCH_PATH) || isShareCommand(command))
                && command.endsWith(ServerConfig.PLAYLIST_FILE_SUFFIX))
    }
}
