/*
 * Turns request paths from the embedded web server into complete HTML pages that list shared
 * audio, video and image categories, playlists, favorites and search results. respond picks a
 * renderer by path prefix. Each page builder joins the same frame in order: pageHeader with the
 * inline styleSheet, bodyOpen, sidebar, contentOpen, one content block, footerBlock, overlayMarkup
 * only on pages whose cards open the player, then bodyClose, scriptBlock and htmlClose. All media
 * lookups go through one MediaCategoryManager. Share preferences read through PrefUtils, each
 * defaulting to true, decide which sections appear and whether a content block shows data or an
 * access-denied heading. Item titles, paths and details pass through htmlText before entering
 * markup and through jsString before entering inline JavaScript strings; a path that no renderer
 * accepts yields the empty string.
 */
package com.dalbefen.nxplayer.network.httpserver.command

import android.content.Context
import android.text.TextUtils
import app.media.MediaItem as MediaFile
import app.media.MediaType
import app.media.MediaUtils
import app.media.PackageFilters
import app.media.PrefUtils
import app.media.ThemeHelper
import app.media.TimeUtils
import app.media2.MediaDatabaseProxy
import app.media.mapping.MediaCategory
import app.media.model.MediaFilter
import app.media.model.MediaItem
import app.playlist.M3uPlaylist
import app.sorting.CategoryType
import com.dalbefen.ffplayer.R
import com.dalbefen.nxplayer.network.httpserver.ServerConfig
import java.io.File
import java.util.HashSet

/**
 * HtmlPageRenderer generates the HTML pages for the local web-server
 */
class HtmlPageRenderer(repository: MediaDatabaseProxy, private val mContext: Context): CommandResponder {
    /**
     * Single lookup object shared by every renderer. It splits request paths into segments, lists
     * categories, playlists and favorites, resolves one category or playlist by name, and runs
     * searches.
     */
    private val resolver = MediaCategoryManager(repository)

    private fun buildFooter(): String {
        // An app_type resource equal to "mobile" links the phone user guide; any other value links
        // the TV guide.
        val userguideUrl = if (mContext.getString(R.string.app_type) == "mobile")
            mContext.getString(R.string.pageuserguide)
        else
            mContext.getString(R.string.pageuserguidetv)
        // Non-empty only while the extension package is not enabled. The text is built as
        // advancedfeatures, then " [", freetrial, ": ", the package label and "]".
        val advancedFeatures = if (!PackageFilters.isEnabledPackage(mContext, "billing.castandsharingextension"))
            mContext.getString(R.string.advancedfeatures) + " [" + mContext.getString(R.string.freetrial) + ": " + PackageFilters.getPackageLabel(mContext, "billing.castandsharingextension") + "]"
        else
            ""

        var mainString = ""
        // Both branches open the same tailinfo div; the only difference is the colored paragraph
        // inserted when advancedFeatures has text.
        if (!advancedFeatures.isEmpty()) {
            mainString += "  <div id=\"tailinfo\">\n  <p style=\"color:#33b5e5\">$advancedFeatures</p>\n"
        } else {
            mainString += "  <div id=\"tailinfo\">\n"
        }

        // Resource strings and the package name are placed into the markup as they are, without
        // htmlText.
        mainString += "  <p>" + mContext.getString(R.string.app_display_name) + ": " +
                mContext.getString(R.string.version) + " " + mContext.getString(R.string.versionName) + "</p>\n" +
                "  <p>\n" +
                "    <a href=\"" + userguideUrl + "\">" + mContext.getString(R.string.help) + "</a> \u00B7 \n" +
                "    <a href=\"" + mContext.getString(R.string.pageopensource) + "\">" + mContext.getString(R.string.opensource) + "</a> \u00B7 \n" +
                "    <a href=\"" + mContext.getString(R.string.pageprivacypolicy) + "\">" + mContext.getString(R.string.privacypolicy) + "</a> \u00B7 \n" +
                "    <a href=\"" + mContext.getString(R.string.pagefaq) + "\">" + mContext.getString(R.string.faq) + "</a>\n" +
                "  </p>\n" +
                "  <p>\n" +
                "    <a href=\"https://play.google.com/store/apps/details?id=" + mContext.packageName + "\">" + mContext.getString(R.string.askforratingweb) + "</a>\n" +
                "  </p>\n" +
                "  <p>&copy; 2019 <a href=\"" + mContext.getString(R.string.mainpageabsonux) + "\">" + mContext.getString(R.string.company_name) + "</a></p>\n" +
                "  </div>\n"
        return mainString
    }

    /**
     * Calls toString on the nullable value, so a null argument is encoded as the four letters
     * "null" rather than as empty text. TextUtils.htmlEncode escapes angle brackets, ampersand and
     * both quote marks, which makes the result usable both as element text and inside
     * double-quoted attributes.
     */
    private fun htmlText(value: String?): String = TextUtils.htmlEncode(value.toString())

    private fun jsString(value: String?): String {
        val sb = StringBuilder()
        for (c in value.toString()) {
            if (c.isLetterOrDigit() || c == ' ' || c == '/' || c == '.' || c == '_' || c == '-') {
                sb.append(c)
            } else {
                sb.append("\\u").append(Integer.toHexString(c.code or 0x10000).substring(1))
            }
        }
        return sb.toString()
    }

    /**
     * Every command is accepted, so the guard in respond never rejects anything. Paths that
     * match no route still fall through to the empty string.
     */
    fun isValidCommand(command: String) = true

    /**
     * Routes are tried in a fixed order and the first match wins. The exact root is checked first,
     * then the /playlist prefix, then the audio, video and image prefixes from ServerConfig, then
     * /search and /favorites. A path reaches a later branch only if no earlier prefix matched it.
     */
    override fun respond(command: String): String {
        if (isValidCommand(command)) {
            // The root page shows the audio folders
            if (command == "/") {
                // The root page is the audio folder page itself, so "/" and "/audio/folder"
                // produce the same HTML.
                return renderMediaPage("/audio/folder")
            }
            // A prefix test, so any path beginning with /playlist lands here; renderPlaylist then
            // decides by the number of segments.
            if (command.startsWith("/playlist")) {
                return renderPlaylist(command)
            }
            if (isFileRequest(command)) {
                return renderMediaPage(command)
            }
            if (command.startsWith("/search")) {
                return handleSearchCommand(command)
            }
            if (command.startsWith("/favorites")) {
                return renderFavorites(command)
            }
        }
        // An empty string is the common result for "no page"; each renderer below also returns it
        // when its own checks fail.
        return ""
    }

    /**
     * One segment ("/search") gives the search box with no results block. More segments give the
     * box plus results for the rest, joined again, since a keyword's slash arrives decoded.
     */
    fun handleSearchCommand(command: String): String {
        // The first segment is the route name itself, so a keyword starts at the second segment.
        // For example, the segments search, rock and roll produce the keyword rock/roll.
        val paths = resolver.splitCommand(command)
        if (paths.size == 1) {
            return renderSearchPage(null)
        } else if (paths.size >= 2) {
            return renderSearchPage(paths.drop(1).joinToString("/"))
        }
        // Reached only when splitCommand returns no segments at all.
        return ""
    }

    /**
     * Tests the same three prefixes as isFileRequest. respond uses isFileRequest and
     * renderMediaPage uses this method, so both lists must change together or the two methods will
     * disagree about which paths are media pages.
     */
    private fun isMediaRequest(path: String): Boolean {
        return (path.startsWith(ServerConfig.AUDIO_PATH) ||
                path.startsWith(ServerConfig.VIDEO_PATH) ||
                path.startsWith(ServerConfig.IMAGE_PATH))
    }

    private fun isFileRequest(path: String): Boolean {
        return (path.startsWith(ServerConfig.AUDIO_PATH) ||
                path.startsWith(ServerConfig.VIDEO_PATH) ||
                path.startsWith(ServerConfig.IMAGE_PATH))
    }

    /**
     * The first segment names the media type and the second the category key. Two segments give
     * the category grid: for example, audio and folder list the audio folders. A third segment
     * selects one category by its title and renders its items. Any other segment count, or a path
     * outside the media prefixes, gives "".
     */
    private fun renderMediaPage(path: String): String {
        if (isMediaRequest(path)) {
            val paths = resolver.splitCommand(path)
            if (paths.size == 2) {
                return renderCategoryPage(MediaType.fromName(paths[0]),
                    CategoryType.parse(paths[1]))
            } else if (paths.size == 3) {
                return renderAlbumPage(MediaType.fromName(paths[0]),
                    CategoryType.parse(paths[1]), paths[2])
            }
        }
        return ""
    }

    /**
     * Favorites cards navigate to category pages instead of opening the player, so this page has
     * neither a navbar nor the overlay.
     */
    private fun renderFavorites(path: String): String {
        return (pageHeader() +
                bodyOpen() +
                sidebar(MediaCategory.FAVORITES) +
                contentOpen() +
                renderFavoriteList() +
                footerBlock() +
                bodyClose() +
                scriptBlock() +
                htmlClose())
    }

    /**
     * One segment lists all playlists. Two segments treat the second as the playlist title, the
     * same name that renderPlaylistGrid puts into card URLs. A missing playlist, disabled playlist
     * sharing or three or more segments give "".
     */
    private fun renderPlaylist(path: String): String {
        val paths = resolver.splitCommand(path)
        if (paths.size == 1) {
            return renderPlaylists()
        } else if (paths.size == 2) {
            val tag = paths[1]
            val playlist = resolver.findPlaylistByTitle(tag)
            // The preference is checked here as well as in renderPlaylistGrid, so a typed-in
            // playlist URL is refused when playlists are not shared, not just hidden from the
            // grid.
            if (playlist != null && PrefUtils.getBoolean2(mContext, mContext.getString(R.string.pref_key_whattoshare_playlists), true)) {
                // This page includes overlayMarkup because the cards from renderItems call
                // showPlayer, which needs the overlay elements.
                return (pageHeader() +
                        bodyOpen() +
                        sidebar(MediaCategory.PLAYLISTS) +
                        contentOpen() +
                        renderItems(tag, playlist) +
                        footerBlock() +
                        overlayMarkup() +
                        bodyClose() +
                        scriptBlock() +
                        htmlClose())
            }
        }
        return ""
    }

    /**
     * Shows the playlist grid, or a heading from renderPlaylistGrid when sharing is off or no
     * playlists exist.
     */
    private fun renderPlaylists(): String {
        return (pageHeader() +
                bodyOpen() +
                sidebar(MediaCategory.PLAYLISTS) +
                contentOpen() +
                renderPlaylistGrid() +
                footerBlock() +
                bodyClose() +
                scriptBlock() +
                htmlClose())
    }

    /**
     * Audio, video and image each read their own share preference, which defaults to true. Every
     * other media type, such as STREAM, is reported as shared without any preference being read.
     */
    private fun isShareEnabled(type: MediaType): Boolean {
        var result = true
        when (type) {
            MediaType.AUDIO -> result = PrefUtils.getBoolean2(mContext, mContext.getString(R.string.pref_key_whattoshare_audio), true)
            MediaType.VIDEO -> result = PrefUtils.getBoolean2(mContext, mContext.getString(R.string.pref_key_whattoshare_videos), true)
            MediaType.IMAGE -> result = PrefUtils.getBoolean2(mContext, mContext.getString(R.string.pref_key_whattoshare_images), true)
            else -> {}
        }
        return result
    }

    /**
     * Builds a category listing page with the dropdown navbar above the grid. optionType only
     * decides which sidebar link is highlighted. A type that is not audio, video or image keeps
     * the AUDIOS highlight. No overlay is added, because grid cards navigate to another page.
     */
    private fun renderCategoryPage(type: MediaType, category: CategoryType): String {
        var optionType = MediaCategory.AUDIOS
        when (type) {
            MediaType.AUDIO -> optionType = MediaCategory.AUDIOS
            MediaType.VIDEO -> optionType = MediaCategory.VIDEOS
            MediaType.IMAGE -> optionType = MediaCategory.IMAGES
            else -> {}
        }
        return (pageHeader() +
                bodyOpen() +
                sidebar(optionType) +
                contentOpen() +
                renderNavbar(type, category) +
                renderCategoryGrid(type, category) +
                footerBlock() +
                bodyClose() +
                scriptBlock() +
                htmlClose())
    }

    /**
     * folder is the third URL segment, the title renderCategoryGrid placed in the card link. If
     * the category is not found or its type is not shared, the whole page is "", not an
     * access-denied page as on the grid.
     */
    private fun renderAlbumPage(type: MediaType, category: CategoryType, folder: String): String {
        val mediaItem = resolver.getCategory(type, category, folder)
        if (mediaItem != null && isShareEnabled(type)) {
            var optionType = MediaCategory.AUDIOS
            when (type) {
                MediaType.AUDIO -> optionType = MediaCategory.AUDIOS
                MediaType.VIDEO -> optionType = MediaCategory.VIDEOS
                MediaType.IMAGE -> optionType = MediaCategory.IMAGES
                else -> {}
            }
            // The overlay is included because renderAlbumTracks emits cards that call showPlayer.
            return (pageHeader() +
                    bodyOpen() +
                    sidebar(optionType) +
                    contentOpen() +
                    renderAlbumTracks(folder, mediaItem) +
                    footerBlock() +
                    overlayMarkup() +
                    bodyClose() +
                    scriptBlock() +
                    htmlClose())
        }
        return ""
    }

    /**
     * A null search gives only the empty search box. Any non-null keyword, even an empty one, also
     * appends renderSearchResults, which shows its own "no result" heading for an empty keyword.
     */
    private fun renderSearchPage(search: String?): String {
        var page =  (pageHeader() +
                bodyOpen() +
                sidebar(MediaCategory.SEARCH) +
                contentOpen() +
                searchBox(search))

        // The prefilled search box is rendered before this block, so results always appear below
        // the input.
        if (search != null) {
            page += renderSearchResults(search)
        }

        page += footerBlock() +
                overlayMarkup() +
                bodyClose() +
                scriptBlock() +
                htmlClose()
        return page
    }

    /**
     * Gives an access-denied heading when the type is not shared. A null or empty category list
     * gives "" with no message. Otherwise it returns one card per category, linking to
     * /type/categoryKey/title.
     */
    private fun renderCategoryGrid(type: MediaType, category: CategoryType): String {
        var result = ""
        if (isShareEnabled(type)) {
            val mediaFiles = resolver.getCategories(type, category)
            if (mediaFiles != null && mediaFiles.size > 0) {
                result += "<div class=\"grid-container\">\n"
                // One set per grid, so uniqueTitle sees every title already used on this page when
                // it picks the next one.
                var folderSet = HashSet<String>()
                for (mediaItem in mediaFiles) {
                    // The URL uses the title returned by uniqueTitle, not mediaItem.title.
                    // renderAlbumPage later passes exactly this segment to getCategory.
                    var title = resolver.uniqueTitle(folderSet, mediaItem.title)
                    var url = "/" + mediaItem.type.getName() + "/" + mediaItem.groupType.key + "/" + title
                    // The card caption is the last path component of mediaItem.path, and the
                    // detail line shows mediaId followed by the count label, for example "[12 " +
                    // label + "]" when mediaId is 12.
                    result += "<div class=\"card\" onclick=\"window.location='" + jsString(url) + "'\">\n" +
                            "  <img class=\"thumbnail\" src=\"/thumbnail" + htmlText(mediaItem.directory) + "\" >\n" +
                            "  <div class=\"container\">\n" +
                            "    <p class=\"title\">" + htmlText(File(mediaItem.path).name) + "</p> \n" +
                            "    <p class=\"detail\">" + "[" + mediaItem.mediaId + " " + mediaItem.type.getCountLabel(mContext, mediaItem.mediaId) + "]" + "</p> \n" +
                            "  </div>\n" +
                            "</div>\n"
                }
                result += "</div>\n"
            }
        } else {
            result += "<h4 style=\"text-align: center; padding-top: 90px\">" + mContext.getString(R.string.notallowedtoaccess) + "</h4>\n"
        }
        return result
    }

    /**
     * Both branches build the same /type/categoryKey link with the category label; the current
     * category also gets the active class, which the dropdown styles color differently.
     */
    private fun navLink(type: MediaType, category: CategoryType, isCurrent: Boolean): String {
        if (isCurrent) {
            return "       <a class=\"active\" href=\"/" + type.getName() + "/" + category.key + "\">" + category.getLabel(mContext) + "</a>\n"
        } else {
            return "       <a href=\"/" + type.getName() + "/" + category.key + "\">" + category.getLabel(mContext) + "</a>\n"
        }
    }

    /**
     * The dropdown button shows the current category label. Its options depend on the type: audio
     * gets five categories (folder, file type, artist, album, genre), video gets two (folder, file
     * type) and image gets four (folder, file type, artist, album). Any other type gets an empty
     * dropdown.
     */
    private fun renderNavbar(type: MediaType, category: CategoryType): String {
        var html = "  <div class=\"navbar\" id=\"idNavbar\">\n" +
                "    <div class=\"dropdown\">\n" +
                "      <button class=\"dropbtn\">" + category.getLabel(mContext) + " &#9662;</button>\n" +
                "      <div class=\"dropdown-content\">\n"
        when (type) {
            MediaType.AUDIO -> {
                html +=
                    navLink(MediaType.AUDIO, CategoryType.FOLDER, category == CategoryType.FOLDER) +
                    navLink(MediaType.AUDIO, CategoryType.FILETYPE, category == CategoryType.FILETYPE) +
                    navLink(MediaType.AUDIO, CategoryType.ARTIST, category == CategoryType.ARTIST) +
                    navLink(MediaType.AUDIO, CategoryType.ALBUM, category == CategoryType.ALBUM) +
                    navLink(MediaType.AUDIO, CategoryType.GENRE, category == CategoryType.GENRE)
            }
            MediaType.VIDEO -> {
                html +=
                    navLink(MediaType.VIDEO, CategoryType.FOLDER, category == CategoryType.FOLDER) +
                    navLink(MediaType.VIDEO, CategoryType.FILETYPE, category == CategoryType.FILETYPE)
            }
            MediaType.IMAGE -> {
                html +=
                    navLink(MediaType.IMAGE, CategoryType.FOLDER, category == CategoryType.FOLDER) +
                    navLink(MediaType.IMAGE, CategoryType.FILETYPE, category == CategoryType.FILETYPE) +
                    navLink(MediaType.IMAGE, CategoryType.ARTIST, category == CategoryType.ARTIST) +
                    navLink(MediaType.IMAGE, CategoryType.ALBUM, category == CategoryType.ALBUM)
            }
            else -> {}
        }
        html +=
                "     </div>\n" +
                "    </div> \n" +
                "  </div>\n"
        return html
    }

    private fun renderItems(title: String, playlist: MediaFilter): String {
        // Stream playlists hold URLs with no file behind them, so they get placeholder cards.
        // Every other playlist type is resolved to files on disk.
        return when (playlist.type) {
            MediaType.STREAM -> renderStreamCards(title, playlist)
            else -> renderFileCards(title, playlist)
        }
    }

    /**
     * Lists the items of one category. The heading links to the category URL with
     * PLAYLIST_FILE_SUFFIX appended. Items whose file does not exist are skipped without a
     * message. A null or empty item list gives "".
     */
    private fun renderAlbumTracks(albumDir: String, category: MediaItem): String {
        var html = ""
        var mediaFiles = resolver.getCategoryItems(category)
        if (mediaFiles != null && mediaFiles.size > 0) {
            var title = ""
            // For example, an audio folder category with albumDir Music links to /audio/ + the
            // folder key + /Music + the suffix. Only the visible heading uses the localized title.
            var playlistUrl = "/" + category.type.getName() + "/" + category.groupType.key + "/" + albumDir + ServerConfig.PLAYLIST_FILE_SUFFIX
            title = category.getLocalizedTitle(mContext)
            html +=
                "  <h3><a href=\"${htmlText(playlistUrl)}\">${htmlText(title)}</a></h3>\n"
            html +=
                "  <div class=\"grid-container\">\n"
            for (item in mediaFiles) {
                // Both the existence check and the canonical path go through the *Safe helpers in
                // MediaUtils, and that path feeds both the player URL and the thumbnail route.
                if (MediaUtils.existsSafe(item.getFile())) {
                    val title = item.getTitle()
                    var detail = item.getSummary(mContext, true)
                    html +=
                        "  <div class=\"card\" onclick=\"showPlayer('" + jsString(MediaUtils.getCanonicalPathSafe(item.getFile())) + "', '" + jsString(title) + "', '" + category.type.getName() + "')\">\n" +
                        "    <img class=\"thumbnail\" src=\"/thumbnail" + htmlText(MediaUtils.getCanonicalPathSafe(item.getFile())) + "\">\n" +
                        "    <div class=\"container\">\n" +
                        "      <p class=\"title\">" + htmlText(title) + "</p> \n"
                    // The detail paragraph is left out when the summary is empty, so cards without
                    // metadata show only the title.
                    if (detail.length > 0) {
                        html +=
                            "      <p class=\"detail\">" + htmlText(detail) + "</p> \n"
                    }
                    html +=
                        "    </div>\n" +
                        "  </div>\n"
                }
            }
            html +=
                "  </div>\n"
        }
        return html
    }

    /**
     * MediaFile is the import alias of app.media.MediaItem, a different class from the
     * model.MediaItem used for categories. The file is assigned first and its metadata loaded
     * afterwards. It is called only for entries of audio playlists.
     */
    private fun loadMediaInfo(file: File): MediaFile {
        val item = MediaFile()
        item.assignFile(file)
        item.loadMetadata()
        return item
    }

    /**
     * Renders the cards for a file-based playlist. Entries must not be null here, because the path
     * is read with !!. A null or empty entry list gives "". Entries whose resolved file does not
     * exist are left out.
     */
    private fun renderFileCards(title: String, playlist: MediaFilter): String {
        var html = ""
        val playlistEntries = resolver.getPlaylistEntries(playlist)
        if (playlistEntries != null && playlistEntries.size > 0) {
            val filterUrl = ServerConfig.getPlaylistUrl(playlist)
            html +=
                "  <h3><a href=\"${htmlText(filterUrl)}\">${htmlText(title)}</a></h3>\n"
            html +=
                "<div class=\"grid-container\">\n"
            for (mediaItem in playlistEntries) {
                // The entry path is resolved against the playlist name and backup flag. The
                // resolved path, not mediaItem.path, is used for the existence check, the player
                // URL and the thumbnail.
                val sortedPath = M3uPlaylist.resolveEntryPath(mediaItem!!.path, playlist.name, playlist.isBackup)
                val file = File(sortedPath)
                var titleItem: String? = file.name
                var detail: String? = null
                // Only audio playlists read metadata. They show the metadata title when it has
                // text, otherwise the file name, and they show artist and album as the detail.
                // Video and image entries keep the file name and have no detail line.
                if (playlist.type == MediaType.AUDIO) {
                    val mediaFile = loadMediaInfo(file)
                    // The elvis operator binds tighter than the comparison, so this reads as
                    // (length ?: 0) > 0. A null or empty metadata title falls back to the file
                    // name.
                    if (mediaFile.getTitleText() != null && mediaFile.getTitleText()?.length ?: 0 > 0) {
                        titleItem = mediaFile.getTitleText()
                    } else {
                        titleItem = file.name
                    }
                    detail = mediaFile.getArtistAndAlbum()
                }
                // Metadata is read before this check, so a missing audio file is still opened for
                // metadata but then produces no card.
                if (file.exists()) {
                    html +=
                        "  <div class=\"card\" onclick=\"showPlayer('${jsString(sortedPath)}', '${jsString(titleItem)}', '${playlist.type.getName()}')\">\n" +
                        "    <img class=\"thumbnail\" src=\"/thumbnail${htmlText(sortedPath)}\">\n" +
                        "    <div class=\"container\">\n" +
                        "      <p class=\"title\">${htmlText(titleItem)}</p> \n"
                    // A null or empty artist and album leaves the detail paragraph out.
                    if (!detail.isNullOrEmpty()) {
                        html +=
                            "      <p class=\"detail\">${htmlText(detail)}</p> \n"
                    }
                    html +=
                        "    </div>\n" +
                        "  </div>\n"
                }
            }
            html +=
                "</div>\n"
        }
        return html
    }

    /**
     * Stream entries are used as they are: null entries are dropped, nothing is checked on disk,
     * and every card uses the stream placeholder image. The playlist type name is passed to
     * showPlayer, whose last branch sends every name other than image or audio to the video
     * element.
     */
    private fun renderStreamCards(title: String, playlist: MediaFilter): String {
        var html = ""
        val streamEntries = resolver.getPlaylistEntries(playlist)
        if (streamEntries != null && !streamEntries.isEmpty()) {
            val filterUrl = ServerConfig.getPlaylistUrl(playlist)
            html +=
                    "<h3><a href=\"${htmlText(filterUrl)}\">${htmlText(title)}</a> </h3>\n"
            html +=
                    "<div class=\"grid-container\">\n"
            for (mediaItem in streamEntries.filterNotNull()) {
                // Entries with metadata may show a duration line; entries without it show only a
                // name taken from the path.
                if (mediaItem.hasMetadata) {
                    var titleItem = mediaItem.titleOrName
                    // A null or empty titleOrName falls back to the file-name part of the path.
                    if (titleItem.isNullOrEmpty()) {
                        titleItem = MediaUtils.getFileName(mediaItem.path)
                    }
                    val duration = mediaItem.duration
                    html +=
                            "  <div class=\"card\" onclick=\"showPlayer('" + jsString(mediaItem.path) + "', '" + jsString(titleItem) + "', '" + playlist.type.getName() + "')\">\n" +
                            "    <img class=\"thumbnail\" src=\"" + ResourceHandler.getPlaceholderPath(MediaType.STREAM) + "\">\n" +
                            "    <div class=\"container\">\n" +
                            "      <p class=\"title\">" + htmlText(titleItem) + "</p> \n"
                    // A zero or negative duration means no detail line at all, rather than a
                    // formatted zero.
                    if (duration > 0) {
                        html +=
                            "      <p class=\"detail\">" + TimeUtils.formatDuration(duration) + "</p>\n"
                    }
                    html +=
                            "    </div>\n" +
                            "  </div>\n"
                } else {
                    val title = MediaUtils.getFileName(mediaItem.path)
                    html +=
                            "  <div class=\"card\" onclick=\"showPlayer('" + jsString(mediaItem.path) + "', '" + jsString(title) + "', '" + playlist.type.getName() + "')\">\n" +
                            "    <img class=\"thumbnail\" src=\"" + ResourceHandler.getPlaceholderPath(MediaType.STREAM) + "\">\n" +
                            "    <div class=\"container\">\n" +
                            "      <p class=\"title\">" + htmlText(title) + "</p> \n" +
                            "    </div>\n" +
                            "  </div>\n"
                }
            }
            html +=
            "</div>\n"
        }
        return html
    }

    /**
     * Has three outcomes: an access-denied heading when playlists are not shared, a "no playlists"
     * heading for a null or empty list, and otherwise a grid of cards.
     */
    private fun renderPlaylistGrid(): String {
        var result = ""
        if (PrefUtils.getBoolean2(mContext, mContext.getString(R.string.pref_key_whattoshare_playlists), true)) {
            var playlists = resolver.getPlaylists()
            if (playlists != null && !playlists.isEmpty()) {
                result += "<div class=\"grid-container\">\n"
                for (playlist in playlists) {
                    // Playlist cards navigate to PLAYLIST_PATH plus the name. The name also
                    // serves as the tag that renderPlaylist later resolves through findPlaylist.
                    var url = ServerConfig.PLAYLIST_PATH + playlist.name
                    // For example, itemCount 7 gives "[7 " + the count label + "]". The detail
                    // string is placed into the card without htmlText.
                    var detail = "[" + playlist.itemCount + " " + playlist.type.getCountLabel(mContext, playlist.itemCount) + "]"
                    var thumb = ""
                    // Audio, video and image playlists ask the thumbnail route for an image keyed
                    // by the playlist file path. Stream and any other type use a placeholder
                    // resource. The chosen value is HTML-encoded before it goes into src.
                    when (playlist.type) {
                        MediaType.AUDIO   -> thumb = "/thumbnail" + M3uPlaylist.getPlaylistPath(playlist.name, playlist.isBackup)
                        MediaType.VIDEO   -> thumb = "/thumbnail" + M3uPlaylist.getPlaylistPath(playlist.name, playlist.isBackup)
                        MediaType.IMAGE   -> thumb = "/thumbnail" + M3uPlaylist.getPlaylistPath(playlist.name, playlist.isBackup)
                        MediaType.STREAM  -> thumb = ResourceHandler.getPlaceholderPath(MediaType.STREAM)
                        else              -> thumb = ResourceHandler.getPlaceholderPath(playlist.type)
                    }
                    // The URL is escaped for the JavaScript string only; the playlist name inside
                    // it is not URL-encoded.
                    result += "<div class=\"card\" onclick=\"window.location='" + jsString(url) + "'\">\n" +
                            "  <img class=\"thumbnail\" src=\"" + htmlText(thumb) + "\" >\n" +
                            "  <div class=\"container\">\n" +
                            "    <p class=\"title\">" + htmlText(playlist.name) + "</p> \n" +
                            "    <p class=\"detail\">" + detail + "</p> \n" +
                            "  </div>\n" +
                            "</div>\n"
                }
                result += "</div>\n"
            } else {
                result += "<h4 style=\"text-align: center; padding-top: 90px\">" + mContext.getString(R.string.noplaylists_desc) + "</h4>\n"
            }
        } else {
            result += "<h4 style=\"text-align: center; padding-top: 90px\">" + mContext.getString(R.string.notallowedtoaccess) + "</h4>\n"
        }
        return result
    }

    /**
     * Lists the favorite categories as cards that navigate to their category pages. A non-null
     * list from getAllCategories is required, since its size is read directly. An empty list gives
     * "" with no message; disabled favorites sharing gives an access-denied heading.
     */
    private fun renderFavoriteList(): String {
        var result = ""
        if (PrefUtils.getBoolean2(mContext, mContext.getString(R.string.pref_key_whattoshare_favorites), true)) {
            var categories = resolver.getAllCategories()
            if (categories.size > 0) {
                result += "<div class=\"grid-container\">\n"
                var folderSet = HashSet<String>()
                for (category in categories) {
                    // Unlike renderCategoryGrid, the link ends in category.tag as it is, with no
                    // uniqueTitle step.
                    var title = category.tag
                    var url = "/" + category.type.getName() + "/" + category.groupType.key + "/" + title
                    // Thumbnail, caption and count detail are built the same way as in
                    // renderCategoryGrid: the directory, the last component of the path, and
                    // mediaId with its count label.
                    result += "<div class=\"card\" onclick=\"window.location='" + jsString(url) + "'\">\n" +
                            "  <img class=\"thumbnail\" src=\"/thumbnail" + htmlText(category.directory) + "\" >\n" +
                            "  <div class=\"container\">\n" +
                            "    <p class=\"title\">" + htmlText(File(category.path).name) + "</p> \n" +
                            "    <p class=\"detail\">" + "[" + category.mediaId + " " + category.type.getCountLabel(mContext, category.mediaId) + "]" + "</p> \n" +
                            "  </div>\n" +
                            "</div>\n"
                }
                result += "</div>\n"
            }
        } else {
            result += "<h4 style=\"text-align: center; padding-top: 90px\">" + mContext.getString(R.string.notallowedtoaccess) + "</h4>\n"
        }
        return result
    }

    /**
     * The extra closing tag ends the content div opened by contentOpen, so every page must call
     * footerBlock exactly once, after its content block.
     */
    private fun footerBlock(): String {
        return buildFooter() + "</div>\n"
    }

    /**
     * Opens the document and head. It sets a device-width viewport, uses the app_name resource
     * (not escaped) as the page title and embeds the full stylesheet inline.
     */
    private fun pageHeader(): String {
        val title = mContext.getString(R.string.app_name)
        return (("<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                " <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                " <title>" + title + "</title>\n") +
                styleSheet() +
                "</head>\n")
    }

    /**
     * Every window resize recomputes thumbnail heights through resizeThumbnails, defined in
     * playerScript.
     */
    private fun bodyOpen() = "<body onresize=\"resizeThumbnails()\">\n"

    /**
     * Emits up to six links (playlists, audio, videos, images, favorites, search). Each appears
     * only when its share preference is on, and the current one gets the active class and the icon
     * file with the extra "a". A null category highlights nothing. The menu icon link is always
     * added; handleShowMenu toggles it, and the idSidebar id is what that script looks up.
     */
    private fun sidebar(category: MediaCategory?): String {
        var html =  "<div class=\"sidebar\" id=\"idSidebar\">\n"

        if (PrefUtils.getBoolean2(mContext, mContext.getString(R.string.pref_key_whattoshare_playlists), true)) {
            if (category == MediaCategory.PLAYLISTS) {
                html +=
                        "  <a class=\"active\" href=\"/playlist\"><img src=\"/resource/playlista.png\"/>" + mContext.getString(R.string.title_playlist) + "</a>\n"
            } else {
                html +=
                        "  <a href=\"/playlist\"><img src=\"/resource/playlist.png\"/>" + mContext.getString(R.string.title_playlist) + "</a>\n"
            }
        }

        if (PrefUtils.getBoolean2(mContext, mContext.getString(R.string.pref_key_whattoshare_audio), true)) {
            if (category == MediaCategory.AUDIOS) {
                html +=
                        "  <a class=\"active\" href=\"/audio/folder\"><img src=\"/resource/audioa.png\"/>" + mContext.getString(R.string.title_audio) + "</a>\n"
            } else {
                html +=
                        "  <a href=\"/audio/folder\"><img src=\"/resource/audio.png\"/>" + mContext.getString(R.string.title_audio) + "</a>\n"
            }
        }

        if (PrefUtils.getBoolean2(mContext, mContext.getString(R.string.pref_key_whattoshare_videos), true)) {
            if (category == MediaCategory.VIDEOS) {
                html +=
                        "  <a class=\"active\" href=\"/video/folder\"><img src=\"/resource/videoa.png\"/>" + mContext.getString(R.string.title_videos) + "</a>\n"
            } else {
                html +=
                        "  <a href=\"/video/folder\"><img src=\"/resource/video.png\"/>" + mContext.getString(R.string.title_videos) + "</a>\n"
            }
        }

        if (PrefUtils.getBoolean2(mContext, mContext.getString(R.string.pref_key_whattoshare_images), true)) {
            if (category == MediaCategory.IMAGES) {
                html += "  <a class=\"active\" href=\"/image/folder\"><img src=\"/resource/imagea.png\"/>" + mContext.getString(R.string.title_images) + "</a>\n"
            } else {
                html += "  <a href=\"/image/folder\"><img src=\"/resource/image.png\"/>" + mContext.getString(R.string.title_images) + "</a>\n"
            }
        }

        if (PrefUtils.getBoolean2(mContext, mContext.getString(R.string.pref_key_whattoshare_favorites), true)) {
            if (category == MediaCategory.FAVORITES) {
                html += "  <a class=\"active\" href=\"/favorites\"><img src=\"/resource/favoritea.png\"/>" + mContext.getString(R.string.favorites) + "</a>\n"
            } else {
                html += "  <a href=\"/favorites\"><img src=\"/resource/favorite.png\"/>" + mContext.getString(R.string.favorites) + "</a>\n"
            }
        }

        if (PrefUtils.getBoolean2(mContext, mContext.getString(R.string.pref_key_whattoshare_search), true)) {
            if (category == MediaCategory.SEARCH) {
                html += "  <a class=\"active\" href=\"/search\"><img src=\"/resource/searcha.png\"/>" + mContext.getString(R.string.title_search) + "</a>\n"
            } else {
                html += "  <a href=\"/search\"><img src=\"/resource/search.png\"/>" + mContext.getString(R.string.title_search) + "</a>\n"
            }
        }

        // Stylesheet rules hide this icon on wide screens and show it under 550px, where it
        // expands the sidebar by adding the responsive class.
        html += "  <a href=\"javascript:void(0);\" style=\"font-size:18px;\" class=\"icon\" onclick=\"handleShowMenu()\">&#9776;</a>\n" +
                "</div>\n"
        return html
    }

    private fun searchBox(search: String?): String {
        // A non-null keyword is HTML-encoded into the value attribute, so the box shows what was
        // searched. A null keyword gives an empty box with only the placeholder.
        var html = if (search != null) "  <p style=\"color:#FF4081;text-align:left;\">\n    <input type=\"text\" id=\"keyword\" style=\"font-size:14px;\" placeholder=\"Search..\" value=\"" + TextUtils.htmlEncode(search) + "\">\n"
        else  "  <p style=\"color:#FF4081;text-align:left;\">\n    <input type=\"text\" id=\"keyword\" style=\"font-size:14px;\"  placeholder=\"Search..\">\n"
        // handleSearch reads #keyword and navigates to /search/ plus encodeURIComponent of it; for
        // example "a b" becomes /search/a%20b.
        html += "    <button onclick=\"handleSearch()\" style=\"font-size:14px;\">" + mContext.getString(R.string.searchfiles) + "</button>\n" +
                "  </p>\n"
        return html
    }

    /**
     * Returns an access-denied heading when search is not shared, an h3 "no result" for an empty
     * keyword, an h4 "no result" when the search returns null or nothing, and otherwise a grid of
     * cards. Results whose file does not exist are skipped, so a list where every file is missing
     * gives an empty grid with no message.
     */
    private fun renderSearchResults(search: String): String {
        var result = ""
        if (PrefUtils.getBoolean2(mContext, mContext.getString(R.string.pref_key_whattoshare_search), true)) {
            if (search.isNotEmpty()) {
                var mediaFiles = resolver.searchMediaFiles(search)
                if (mediaFiles != null && !mediaFiles.isEmpty()) {
                    result +=
                            "  <div class=\"grid-container\">\n"
                    for (item in mediaFiles) {
                        if (MediaUtils.existsSafe(item.getFile())) {
                            val title = item.getTitle()
                            var detail = item.getSummary(mContext, true)

                            result +=
                                    "  <div class=\"card\" onclick=\"showPlayer('" + jsString(MediaUtils.getCanonicalPathSafe(item.getFile())) + "', '" + jsString(title) + "', '" + item.getType().getName() + "')\">\n" +
                                    "    <img class=\"thumbnail\" src=\"/thumbnail" + htmlText(MediaUtils.getCanonicalPathSafe(item.getFile())) + "\">\n" +
                                    "    <div class=\"container\">\n" +
                                    "      <p class=\"title\">" + htmlText(title) + "</p> \n"
                            if (detail.length > 0) {
                                result +=
                                        "      <p class=\"detail\">" + htmlText(detail) + "</p> \n"
                            }
                            result +=
                                    "    </div>\n" +
                                    "  </div>\n"
                        }
                    }
                    result +=
                            "  </div>\n"
                } else {
                    result += "  <h4 style=\"text-align: center; padding-top: 90px\">" + mContext.getString(R.string.nosearchresult) + "</h4>\n"
                }
            } else {
                result += "<h3 style=\"text-align: center\">" + mContext.getString(R.string.nosearchresult) + "</h3>\n"
            }
        } else {
            result += "<h4 style=\"text-align: center; padding-top: 90px\">" + mContext.getString(R.string.notallowedtoaccess) + "</h4>\n"
        }

        return result
    }

    /**
     * Opens div.content, which stays open until footerBlock. The idTopspace spacer inside it is
     * pushed down by the narrow-screen stylesheet rules, so the content clears the fixed top bar,
     * and handleShowMenu toggles its responsive class.
     */
    private fun contentOpen(): String {
        return "<div class=\"content\">\n" +
                "  <div class=\"topspace\" id=\"idTopspace\">\n" +
                "  </div>\n"
    }

    /**
     * Emitted after bodyClose, so by the time the script runs, every thumbnail and id it touches
     * is already in the document. handleShowMenu toggles the responsive class on the sidebar and
     * the spacer together, which keeps the spacer margin in step with the expanded menu.
     */
    private fun scriptBlock(): String {
        return  "<script>\n" +
                "function handleShowMenu() {\n" +
                "  var x = document.getElementById(\"idSidebar\");\n" +
                "  if (x.className === \"sidebar\") {\n" +
                "    x.className += \" responsive\";\n" +
                "  } else {\n" +
                "    x.className = \"sidebar\";\n" +
                "  }\n" +

                "  var x = document.getElementById(\"idTopspace\");\n" +
                "  if (x.className === \"topspace\") {\n" +
                "    x.className += \" responsive\";\n" +
                "  } else {\n" +
                "    x.className = \"topspace\";\n" +
                "  }\n" +
                "}\n" +
                "\n" +

                "function handleSearch() {\n" +
                "  var x = document.getElementById(\"keyword\").value;\n" +
                "  window.location=\"/search/\" + encodeURIComponent(x)\n" +
                "}\n" +
                "\n" +

                playerScript() +

                "</script>\n"
    }

    /**
     * The sidebar is fixed at 200px and the content is indented by the same 200px. Below 700px the
     * sidebar becomes a top bar and the spacer adds 70px. Below 550px only the active link and the
     * menu icon remain. The grid columns plus 2% gaps always add up to 100%: five 18.4% columns
     * (92 + 8), four 23.5% columns under 1300px (94 + 6), three 32% columns under 1000px (96 + 4),
     * two 49% columns under 600px (98 + 2), and one 100% column under 300px.
     */
    private fun styleSheet(): String {
        return (
            "<style>\n" +
            "body {\n  margin: 0;\n  font-family: Arial, Helvetica, sans-serif;" +
            "}\n\n" +

            ".sidebar {\n" +
            "  margin: 0;\n" +
            "  padding: 0;\n" +
            "  width: 200px;\n" +
            "  background-color: #3C5F78;\n" +
            "  position: fixed;\n" +
            "  height: 100%;\n" +
            "}\n\n" +

            ".sidebar a {\n" +
            "  display: block;\n" +
            "  color: white;\n" +
            "  padding: 16px;\n" +
            "  font-size: 16px;\n" +
            "  text-decoration: none;\n" +
            "  margin-left: 0px;\n" +
            "}\n\n" +

            ".sidebar a.active {\n" +
            "  color: #FF4081;\n" +
            "}\n\n" +

            ".sidebar a:hover:not(.active) {\n" +
            "  background-color: #4c6f88;\n" +
            "  color: white;\n" +
            "}\n\n" +

            ".sidebar .icon {\n" +
            "  display: none;\n" +
            "}\n\n" +

            ".sidebar img{\n" +
            "  vertical-align:middle;\n" +
            "  width:18px;\n" +
            "  height:18px;\n" +
            "  padding-bottom:2px;\n" +
            "  padding-right:4px;\n" +
            "}\n\n" +

            ".navbar {\n" +
            "  overflow: hidden;\n" +
            "  border:1px solid #d0d0d0;\n" +
            "  background-color: #f0f0f0;\n" +
            "  margin-top:10px;\n" +
            "}\n\n" +

            ".navbar a {\n" +
            "  float: left;\n" +
            "  font-size: 14px;\n" +
            "  color: white;\n" +
            "  text-align: center;\n" +
            "  padding: 12px 12px;\n" +
            "  text-decoration: none;\n" +
            "}\n\n" +

            "div.content {\n" +
            "  margin-left: 200px;\n" +
            "  padding: 1px 16px;\n" +
            "}\n\n" +

            "div.content a {\n" +
            "  text-decoration: none;\n" +
            "}\n\n" +

            "div.content a:hover {\n" +
            "  color: #FF4081;\n" +
            "  text-decoration: underline;\n" +
            "}\n\n" +

            ".dropdown .dropbtn {\n" +
            "  font-size: 14px;\n" +
            "  border: none;\n" +
            "  outline: none;\n" +
            "  color: grey;\n" +
            "  padding: 14px 16px;\n" +
            "  background-color: #f0f0f0;\n" +
            "  font-family: inherit;\n" +
            "  margin: 0;\n" +
            "}\n\n" +

            ".dropdown-content {\n" +
            "  display: none;\n" +
            "  position: absolute;\n" +
            "  background-color: #f9f9f9;\n" +
            "  min-width: 160px;\n" +
            "  box-shadow: 0px 8px 16px 0px rgba(0,0,0,0.2);\n" +
            "  z-index: 1;\n" +
            "}\n\n" +

            ".dropdown-content a.active {\n" +
            "  color: #FF4081;\n" +
            "}\n\n" +

            ".dropdown-content a {\n" +
            "  float: none;\n" +
            "  color: black;\n" +
            "  padding: 12px 16px;\n" +
            "  text-decoration: none;\n" +
            "  display: block;\n" +
            "  text-align: left;\n" +
            "}\n\n" +

            ".dropdown-content a:hover {\n" +
            "  background-color: #ddd;\n" +
            "  color: black;\n" +
            "}\n\n" +

            ".dropdown:hover .dropdown-content {\n" +
            "  display: block;\n" +
            "}\n\n" +

            "@media screen and (max-width: 700px) {\n" +
            "  .sidebar {\n" +
            "    width: 100%;\n" +
            "    height: auto;\n" +
            "    position: fixed;\n" +
            "  }\n" +
            "  .sidebar a {\n" +
            "    float: left;\n" +
            "  }\n" +
            "  \n" +
            "  .sidebar a:not(:first-child) {\n" +
            "    padding-left: 6px;\n" +
            "  }  \n" +
            "  \n" +
            "  div.content {margin-left: 0;}\n" +
            "\n" +
            "  .dropdown {\n" +
            "  float: left;\n" +
            "  overflow: hidden;\n" +
            "  }\n" +
            "\n" +
            "  .topspace {margin-top:70px;}\n" +

            "}\n\n" +

            "@media screen and (max-width: 550px) {\n" +
            "\n" +
            "  .sidebar a:not(.active) {\n" +
            "    display: none;\n"+
            "  }\n" +
            "\n"+
            "  .sidebar a.active {\n" +
            "    padding-left: 16px;\n"+
            "  }\n" +
            "\n"+
            "  .sidebar a.icon {\n" +
            "    float: right;\n"+
            "    display: block;\n"+
            "  }\n" +
            "}\n\n" +

            "@media screen and (max-width: 550px) {\n" +
            "  .sidebar.responsive {position: fixed;}\n" +
            "  .sidebar.responsive .icon {\n" +
            "    position: absolute;\n" +
            "    right: 0;\n" +
            "    top: 0;\n" +
            "  }\n" +

            "  .sidebar.responsive a {\n" +
            "    float: none;\n" +
            "    display: block;\n" +
            "    text-align: left;\n" +
            "  }\n" +

            "  .sidebar.responsive a {\n" +
            "    padding-left: 16px\n"+
            "  }\n" +

            "  .sidebar.responsive {float: none;}\n" +
            "  .sidebar.responsive {position: relative;}\n" +
            "  .sidebar.responsive {\n" +
            "    display: block;\n" +
            "    width: 100%;\n" +
            "    text-align: left;\n" +
            "  }\n" +
            "\n" +
            "  .navbar.responsive {\n" +
            "    margin-top:10px;\n" +
            "  }\n" +
            "\n" +
            "  .topspace.responsive {\n" +
            "    margin-top:10px;\n" +
            "  }\n" +

            "  .dropdown {\n" +
            "  float: left;\n" +
            "  overflow: block;\n" +
            "  }\n" +

            "}\n\n" +

            "#customers {\n" +
            "  table-layout:fixed;\n" +
            "  font-family: \"Trebuchet MS\", Arial, Helvetica, sans-serif;\n" +
            "  border-collapse: collapse;\n" +
            "  margin-top:10px;" +
            "  margin-bottom:10px;" +
            "  width: 100%;\n" +
            "}\n\n" +

            "#customers td, #customers th {\n" +
            "  word-wrap:break-word;\n" +
            "  border: 1px solid #ddd;\n" +
            "  padding: 8px;\n" +
            "}\n\n" +

            "#customers tr:nth-child(even){background-color: #f2f2f2;}\n\n" +

            "#customers tr:hover {background-color: #ddd;}\n\n" +

            "#customers th {\n" +
            "  padding-top: 12px;\n" +
            "  padding-bottom: 12px;\n" +
            "  text-align: left;\n" +
            "  background-color: #555;\n" +
            "  color: white;\n" +
            "}\n\n" +

            "#customers button {\n" +
            "  font-size:15px;\n" +
            "  text-align: center;\n" +
            "  margin-right:8px;\n" +
            "}\n" +
            "#customers img{\n" +
            "  vertical-align:middle;\n" +
            "  width:16px;\n" +
            "  height:16px;\n" +
            "}\n\n" +

            "#tailinfo {\n" +
            "  margin-top:200px\n" +
            "}\n\n" +

            "#tailinfo p{\n" +
            "  font-size:12px;\n" +
            "  text-align:center;\n" +
            "  color:grey\n" +
            "}\n\n" +

            "#tailinfo a:link{\n" +
            "  color:grey;\n" +
            "}\n\n" +

            "#tailinfo a:hover{\n" +
            "  color:#FF4081;\n" +
            "}\n\n" +

            "#overlay {\n" +
            "  position: fixed;\n" +
            "  text-align: center;\n" +
            "  font-size:16px;" +
            "  display: none;\n" +
            "  width: 100%;\n" +
            "  height: 100%;\n" +
            "  top: 0;\n" +
            "  left: 0;\n" +
            "  right: 0;\n" +
            "  bottom: 0;\n" +
            "  background-color: rgba(0,0,0,0.8);\n" +
            "  color: white;\n" +
            "  z-index: 2;\n" +
            "  cursor: pointer;\n" +
            "}\n\n" +

            "#overlay .imageplayer {\n" +
            "  width:80%; \n" +
            "  max-height:85%; \n" +
            "  object-fit: contain; \n" +
            "  background-color:transparent;\n" +
            "}\n\n" +

            "#overlay .imageplayer.fullscreen {\n" +
            "  width:100%; \n" +
            "  height:100%; \n" +
            "  background-color:transparent;\n" +
            "}\n\n" +

            "#overlay .icon {\n" +
            "  width:24px; \n" +
            "  height:24px; \n" +
            "  padding-left:12px;\n" +
            "  padding-right:12px;\n" +
            "}\n\n" +

            "/* grid */\n" +
            ".grid-container {\n" +
            "  display: grid;\n" +
            "  grid-template-columns: 18.4% 18.4% 18.4% 18.4% 18.4%;\n" +
            "  margin-top:10px;  \n" +
            "  margin-bottom:10px;  \n" +
            "  width: 100%;\n" +
            "  grid-column-gap: 2%;\n" +
            "  grid-row-gap: 15px;\n" +
            "}\n\n" +

            ".card {\n" +
            "  box-shadow: 0 4px 8px 0 rgba(0,0,0,0.2);\n" +
            "  transition: 0.3s;\n" +
            "  width: 100%;\n" +
            "  border-radius: 5px;\n" +
            "}\n\n" +

            ".card:hover {\n" +
            "  box-shadow: 0 8px 16px 0 rgba(0,0,0,0.8);\n" +
            "}\n\n" +

            ".card img {\n" +
            "  border-radius: 5px 5px 0 0;\n" +
            "  width: 100%;\n" +
            "  object-fit: cover;\n" +
            "  background-color: #F0F0F0;\n" +
            "}\n\n" +

            ".container {\n" +
            "  padding: 2px 10px;\n" +
            "}\n\n" +

            ".container .title {\n" +
            "  word-wrap:break-word;\n" +
            "  font-size: 15px;\n" +
            "}\n\n" +

            ".container .detail {\n" +
            "  word-wrap:break-word;\n" +
            "  color:#757575;\n" +
            "  font-size: 12px;\n" +
            "}\n\n" +

            "@media screen and (max-width: 1300px) {\n" +
            "  .grid-container {\n" +
            "   grid-template-columns: 23.5% 23.5% 23.5% 23.5% ;\n" +
            "  }\n" +
            "}\n\n" +

            "@media screen and (max-width: 1000px) {\n" +
            "  .grid-container {\n" +
            "   grid-template-columns: 32% 32% 32%  ;\n" +
            "  }\n" +
            "}\n\n" +

            "@media screen and (max-width: 600px) {\n" +
            "  .grid-container {\n" +
            "   grid-template-columns: 49% 49%;\n" +
            "  }\n" +
            "}\n\n" +

            "@media screen and (max-width: 300px) {\n" +
            "  .grid-container {\n" +
            "   grid-template-columns: 100% ;\n" +
            "  }\n" +
            "}\n"+
            "</style>\n"
        )
    }

    /**
     * The body is closed before scriptBlock, so the script follows the body element in the output.
     */
    private fun bodyClose() = "</body>\n"

    private fun htmlClose() = "</html>\n"

    /**
     * showPlayer shows the overlay and one of three players chosen by the type string, hides the
     * other two and loads the URL. Audio also reveals the background-playback bar, and video
     * pauses the audio element first. showPlayer also sets the title cell and the download link.
     * hidePlayer always pauses video but pauses audio only when the background checkbox is
     * unchecked, so checked audio keeps playing after the overlay closes. Escape calls hidePlayer.
     * Leaving fullscreen strips the fullscreen class that openFullscreen added.
     */
    private fun playerScript(): String {
        // Thumbnail height follows the configured aspect ratio (square by default)
        var ratio = 1.0
        // Aspect setting 1 gives 0.75 and 2 gives 0.5625; any other value keeps 1.0. For example,
        // a 200px-wide thumbnail becomes 150px high at 0.75 and 112.5px at 0.5625.
        when (ThemeHelper.getThumbnailAspectRatio(mContext)) {
            1 -> ratio = 0.75
            2 -> ratio = 0.5625
        }
        // ratio is inserted as its Double text, for example 0.75. The script calls
        // resizeThumbnails once when it loads, and bodyOpen calls it again on every resize.
        return "function showPlayer(url, title, type) {\n" +
                "  var container = document.getElementById(\"idPlayerContainer\")  \n" +
                "  document.getElementById(\"overlay\").style.display = \"block\";\n" +
                "  \n" +
                "  if (type === \"image\") {\n" +
                "    var curPlayer = document.getElementById(\"idImagePlayer\"); \n" +
                "    curPlayer.style.display=\"inline\";\n" +
                "    document.getElementById(\"idAudioPlayer\").style.display=\"none\"; \n" +
                "    document.getElementById(\"idVideoPlayer\").style.display=\"none\"; \n" +
                "    document.getElementById(\"idBGControlBar\").style.display=\"none\";\n" +
                "    curPlayer.src=url;\n" +
                "  } else if (type === \"audio\") {\n" +
                "    var curPlayer = document.getElementById(\"idAudioPlayer\"); \n" +
                "    curPlayer.style.display=\"inline\";\n" +
                "    document.getElementById(\"idImagePlayer\").style.display=\"none\"; \n" +
                "    document.getElementById(\"idVideoPlayer\").style.display=\"none\"; \n" +
                "    document.getElementById(\"idBGControlBar\").style.display=\"block\";\n" +
                "    curPlayer.src=url;\n" +
                "    curPlayer.load();\n" +
                "  } else {\n" +
                "    var curPlayer = document.getElementById(\"idVideoPlayer\"); \n" +
                "    curPlayer.style.display=\"inline\";\n" +
                "    document.getElementById(\"idImagePlayer\").style.display=\"none\"; \n" +
                "    document.getElementById(\"idAudioPlayer\").pause(); \n" +
                "    document.getElementById(\"idAudioPlayer\").style.display=\"none\"; \n" +
                "    document.getElementById(\"idBGControlBar\").style.display=\"none\";\n" +
                "    curPlayer.src=url;\n" +
                "    curPlayer.load();\n" +
                "  }\n" +
                "  \n" +
                "  var myTitle = document.getElementById(\"idTitle\"); \n" +
                "  myTitle.textContent = title;\n" +
                "  document.getElementById(\"idDownload\").href=url;\n" +
                "}\n" +
                "\n" +
                "function hidePlayer() {\n" +
                "  if (document.getElementById(\"idAudioPlayer\").style.display === \"inline\") {\n" +
                "    if (document.getElementById(\"idCheckBGPlayback\").checked === false) {\n" +
                "      document.getElementById(\"idAudioPlayer\").pause(); \n" +
                "    }\n" +
                "  }\n" +
                "  \n" +
                "  if (document.getElementById(\"idVideoPlayer\").style.display === \"inline\") {\n" +
                "    document.getElementById(\"idVideoPlayer\").pause(); \n" +
                "  }\n" +
                "  \n" +
                "  document.getElementById(\"overlay\").style.display = \"none\";\n" +
                "}\n" +
                "\n" +
                "function openFullscreen() {\n" +
                "  var curPlayer = document.getElementById(\"idImagePlayer\");\n" +
                "  if (curPlayer.className === \"imageplayer\") {\n" +
                "    curPlayer.className += \" fullscreen\";\n" +
                "    if (curPlayer.requestFullscreen) {\n" +
                "      curPlayer.requestFullscreen();\n" +
                "    } else if (curPlayer.mozRequestFullScreen) { /* Firefox */\n" +
                "      curPlayer.mozRequestFullScreen();\n" +
                "    } else if (curPlayer.webkitRequestFullscreen) { /* Chrome, Safari & Opera */\n" +
                "      curPlayer.webkitRequestFullscreen();\n" +
                "    } else if (curPlayer.msRequestFullscreen) { /* IE/Edge */\n" +
                "      curPlayer.msRequestFullscreen();\n" +
                "    }\n" +
                "  }\n" +
                "}\n" +
                "\n" +
                "if (document.addEventListener)\n" +
                "{\n" +
                "  document.addEventListener('webkitfullscreenchange', exitFullScreenHandler, false);\n" +
                "  document.addEventListener('mozfullscreenchange', exitFullScreenHandler, false);\n" +
                "  document.addEventListener('fullscreenchange', exitFullScreenHandler, false);\n" +
                "  document.addEventListener('MSFullscreenChange', exitFullScreenHandler, false);\n" +
                "}\n" +
                "\n" +
                "document.addEventListener('keydown', function(event) {\n" +
                "  const key = event.key;\n" +
                "  if (key === \"Escape\") {\n" +
                "      hidePlayer();\n" +
                "  }\n" +
                "});\n" +
                "\n" +
                "function exitFullScreenHandler()\n" +
                "{\n" +
                "  if (!document.webkitIsFullScreen && !document.mozFullScreen && !document.msFullScreen)\n" +
                "  {\n" +
                "    var elem = document.getElementById(\"idImagePlayer\");\n" +
                "    if (elem.className === \"imageplayer fullscreen\")\n" +
                "    {\n" +
                "      elem.className = \"imageplayer\";\n" +
                "    }\n" +
                "  }\n" +
                "}\n" +
                "\n" +
                "resizeThumbnails();\n" +
                "function resizeThumbnails() {\n" +
                "var x = document.getElementsByClassName(\"thumbnail\");\n" +
                "for (i = 0; i < x.length ; i ++) {\n" +
                "    x[i].height = x[i].width * " + ratio + ";\n" +
                "  }\n" +
                "}\n" +
                "\n"
    }

    /**
     * Provides every element id that showPlayer and hidePlayer look up. It is emitted only on
     * pages whose cards call showPlayer. The overlay starts hidden by its CSS rule until
     * showPlayer sets display to block.
     */
    private fun overlayMarkup(): String {
        var html =
                "<div id=\"overlay\">\n" +
                "  <div style=\"margin-top:20px;\">\n" +
                "    <table style=\"width:80%; margin-left:10%\">\n" +
                "      <tr>\n" +
                "        <td id=\"idTitle\" style=\"word-break:break-all;word-wrap:wrap-word;color:white;text-align:left;padding-left:12px\">Title</td>\n" +
                "        <td style=\"text-align:center;width:48px\"><a id=\"idDownload\"><img class=\"icon\" src=\"/resource/downloadw.png\"></a></td>\n" +
                "        <td style=\"text-align:center;width:48px\"><a onclick=\"hidePlayer()\"><img class=\"icon\" src=\"/resource/close.png\"></a></td>\n" +
                "      </tr>\n"+
                "    </table>\n" +
                "    <br>\n" +
                "  </div>\n" +
                "  <img id=\"idImagePlayer\" class=\"imageplayer\" onclick=\"openFullscreen()\">\n" +
                "  <audio id=\"idAudioPlayer\" style=\"width:80%\" autoplay controls>\n" +
                "      Your browser does not support HTML5 audio.\n" +
                "  </audio>\n" +
                "  <video id=\"idVideoPlayer\" style=\"width:80%; max-height:85%; object-fit: contain;\" autoplay controls>\n" +
                "      Your browser does not support HTML5 video.\n" +
                "  </video>\n"

        // The checkbox starts checked when the web.allowbackgroundplayback preference is on
        // (default true). hidePlayer reads the live checkbox, so unchecking it in the page stops
        // audio on close for that page only.
        html +=
                "  <p id=\"idBGControlBar\" style=\"width:80%;margin-left:10%;text-align:left;padding-left:12px;display:none\">\n" +
                "    <input type=\"checkbox\" style=\"width:16px;height:16px;margin-right:8px;\" id=\"idCheckBGPlayback\"" +
                        (if (PrefUtils.getBoolean2(mContext, "web.allowbackgroundplayback", true)) " checked" else "") +
                "" +
                ">" + mContext.getString(R.string.backgroudplayback) +"\n</p>\n"
        // Closes the #overlay div opened at the start of this block.
        html += "</div>\n"
        return html
    }
}
