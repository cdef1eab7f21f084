/*
 * Loads pages of GIFs from the Giphy API and hands them to a GifView2, either in trending mode or
 * as a keyword search. requestItems records the mode and page size, optionally resets paging, and
 * posts loadTrending or searchKeyword. Their completion handlers advance offset and totalCount
 * from the response pagination, then convertAndShow turns the results into GifItem objects and
 * passes them to the view. offset, totalCount, loading, keyword and trending are shared by all
 * these methods, so requestMoreItems can continue where the last page ended. Playback goes through
 * a temporary m3u playlist and the player intent, and downloads land in the download directory and
 * then trigger a store rescan.
 */
package app.gif

import android.content.Context
import android.os.Bundle
import android.os.Handler
import app.media.MediaType
import app.media.MediaUtils
import app.media.PrefUtils
import app.media.TimeUtils
import app.media.UrlParams
import app.media.mapping.MediaDownloader
import app.media2.MediaDatabase
import app.media2.MediaListeners
import app.media2.StoreProvider
import app.playlist.M3uPlaylist
import app.playlist.PlaylistEntry
import com.dalbefen.ffplayer.R
import com.dalbefen.nxplayer.player.PlayerIntents
import com.giphy.sdk.core.models.Media
import com.giphy.sdk.core.models.enums.MediaType as GifMediaType
import com.giphy.sdk.core.models.enums.RatingType
import com.giphy.sdk.core.network.api.CompletionHandler
import com.giphy.sdk.core.network.api.GPHApi
import com.giphy.sdk.core.network.api.GPHApiClient
import com.giphy.sdk.core.network.response.ListMediaResponse
import java.io.File

class GifPresenterImpl(
    private val repository: MediaDatabase,
    private val mView: GifView2?,
    private val context: Context
) : GifPresenter, MediaListeners.PlaybackListener {
    /**
     * Position of the next item to request; after each response it becomes pagination offset plus
     * count.
     */
    private var offset = 0
    /**
     * True from requestItems until a response arrives, including a null one, so requestMoreItems
     * does not start overlapping loads.
     */
    private var loading = false
    private var pageSize = 30
    /**
     * Total result count reported by the server; -1 means unknown, and hasMoreItems then treats
     * the list as open-ended.
     */
    private var totalCount = -1

    private var keyword = ""
    private var giphyClient: GPHApi
    /**
     * The localized trending label is always entry 0, followed by the tags held in TagStorage.
     */
    override val tags: MutableList<String> = ArrayList()
    private var trending = true

    /**
     * Runs in order: registers as playback listener, attaches to the view, then builds the client
     * and loads tags; a null view throws here because of the !! operator.
     */
    init {
        repository.addPlaybackListener(this)
        mView!!.attach(this)

        giphyClient = GPHApiClient(context.getString(R.string.giphy_api_key))
        loadTags()
    }

    /**
     * The title "GIF" is treated as a placeholder and replaced by the id, so "Cat" gives "Cat.gif"
     * and title "GIF" with id "x1" gives "x1.gif"; isItemSaved and downloadItem share this name.
     */
    private fun buildFileName(gifItem: GifItem): String {
        var fileName = gifItem.title
        if (fileName != "GIF") {
            fileName += ".gif"
        } else {
            fileName = gifItem.id + ".gif"
        }
        return fileName
    }

    // Page size, reduced to the items still left when the total count is known
    private fun getLimit(): Int {
        if (pageSize <= 0) {
            pageSize = 30
        }
        var limit = pageSize
        // Example: pageSize 30, totalCount 45, offset 30 gives more 15 and limit 15; at offset 45
        // the limit is 0.
        if (totalCount >= 0) {
            val more = totalCount - offset
            if (more > 0) {
                if (limit > more) {
                    limit = more
                }
            } else {
                limit = 0
            }
        }
        return limit
    }

    private fun hasMoreItems(): Boolean {
        return totalCount == -1 || totalCount > offset
    }

    private fun loadTrending() {
        keyword = context.getString(R.string.trending)
        // Passes no list and index 0, which is where the trending label sits in tags.
        mView?.showTags(null, 0)

        giphyClient.trending(
            GifMediaType.gif,
            getLimit(),
            offset,
            RatingType.g,
            object : CompletionHandler<ListMediaResponse> {
                override fun onComplete(value: ListMediaResponse?, e: Throwable?) {
                    loading = false
                    if (value != null) {
                        // Captured before offset advances, so the view gets the start of this
                        // page; offset 0 with pagination count 30 shows at 0 and leaves offset at
                        // 30.
                        val pos: Int = offset
                        if (value.pagination != null) {
                            offset = value.pagination.offset + value.pagination.count
                            totalCount = value.pagination.totalCount
                        }
                        convertAndShow(value.data, pos)
                    }
                }
            }
        )
    }

    private fun searchKeyword(query: String) {
        keyword = query
        // indexOf yields -1 when the capitalized query is not a stored tag.
        mView?.showTags(null, tags.indexOf(TagStorage.capitalize(query)))

        giphyClient.search(query, GifMediaType.gif, getLimit(), offset, RatingType.g, null,
            object : CompletionHandler<ListMediaResponse> {
                override fun onComplete(value: ListMediaResponse?, e: Throwable?) {
                    loading = false
                    if (value != null) {
                        val pos: Int = offset
                        if (value.pagination != null) {
                            offset = value.pagination.offset + value.pagination.count
                            totalCount = value.pagination.totalCount
                        }
                        convertAndShow(value.data, pos)
                    }
                }
            }
        )
    }

    /**
     * Items whose conversion throws are dropped, and a null result still reaches the view as an
     * empty list.
     */
    private fun convertAndShow(result: List<Media>?, scrollPos: Int) {
        val items: MutableList<GifItem> = ArrayList()
        if (result != null) {
            for (image in result) {
                try {
                    items.add(GifItem.fromMedia(image))
                } catch (ignore: Exception) {
                }
            }
        }

        mView?.showItems(items, scrollPos)
    }

    /**
     * Runs after a download: with scoped storage it updates the store history, otherwise it passes
     * the download directory to deleteItems for every media type.
     */
    private fun scanLocalItems() {
        val storage: MediaDatabase = StoreProvider.getStore(context.applicationContext)
        if (TimeUtils.isScopedStorage()) {
            storage.updateHistory(object : MediaListeners.HistoryListener {})
        } else {
            val folders: MutableList<String> = ArrayList<String>()
            folders.add(MediaDownloader.getDownloadDirectory())
            storage.deleteItems(folders, MediaType.ANY, false, object : MediaListeners.HistoryListener {})
        }
    }

    /**
     * Selects the tag in the view and starts a fresh search with page size 30 only if the
     * capitalized current keyword is different.
     */
    private fun showTag(tag: String) {
        mView?.showTags(tags, tags.indexOf(tag))
        if (TagStorage.capitalize(keyword) != tag) {
            requestItems(false, tag, true, 30)
        }
    }

    private fun loadTags() {
        tags.clear()
        tags.add(context.getString(R.string.trending))
        tags.addAll(TagStorage.loadTags(context))
    }

    /**
     * Does nothing for a null or empty list. Each GIF becomes one playlist entry, using the GIF
     * source for images and the MP4 source otherwise, with its title attached.
     */
    override fun playItems(gifs: List<GifItem>?, position: Int, image: Boolean) {
        if (gifs != null && !gifs.isEmpty()) {
            val type: MediaType = if (image) MediaType.IMAGE else MediaType.VIDEO

            val cacheDir = context.externalCacheDir
            val tempPlaylistFile = File(cacheDir, "_tempplaylist.m3u")
            var startIndex = 0

            val entries: MutableList<PlaylistEntry> = ArrayList()
            var index = 0
            val length = gifs.size
            while (index < length) {
                val gif = gifs[index]
                var pe: PlaylistEntry?
                if (image) {
                    pe = PlaylistEntry(gif.resolveGifSource(context))
                } else {
                    pe = PlaylistEntry(gif.resolveMp4Source(context))
                }
                pe.setInfo(-1, null, gif.title)
                entries.add(pe)
                // Every GIF adds exactly one entry, so startIndex equals position when position is
                // in range and stays 0 otherwise.
                if (index == position) startIndex = entries.size - 1
                ++index
            }

            // Rewrite the temporary playlist only when its entries changed
            val oldPlaylist: List<PlaylistEntry> =
                M3uPlaylist.readEntriesFromFile(tempPlaylistFile)
            // Entries are compared by count and then by path in order; titles are not compared.
            var needToWrite = oldPlaylist.size != entries.size
            if (!needToWrite) {
                index = 0
                val length = entries.size
                while (index < length) {
                    val entryA: PlaylistEntry = entries[index]
                    val entryB: PlaylistEntry = oldPlaylist[index]
                    if (entryB.path != entryA.path) {
                        needToWrite = true
                        break
                    }
                    ++index
                }
            }
            if (needToWrite) {
                M3uPlaylist.writePlaylist(tempPlaylistFile, entries)
            }

            val intent = PlayerIntents.createIntent(context, type)
            val args = Bundle()
            // The playlist path carries the start index as play parameters.
            args.putString(
                "fileName", UrlParams.appendPlayParams(
                    tempPlaylistFile.absolutePath,
                    startIndex, 0, null
                )
            )
            // Auto-refresh defaults to on; the tag is sent empty in trending mode and as the
            // keyword otherwise, together with the current offset.
            if (PrefUtils.getBoolean2(
                    context,
                    context.getString(R.string.pref_key_gif_autorefreshsource),
                    true
                )
            ) {
                args.putBoolean("player.autoRefreshSource", true)
                args.putString("player.autoRefreshSource.tag", if (trending) "" else keyword)
                args.putInt("player.autoRefreshSource.offset", offset)
            }
            args.putBoolean("player.ignoreHistory", true)
            intent.putExtras(args)
            context.startActivity(intent)
        }
    }

    /**
     * loading is set at once so requestMoreItems is blocked until the response. A page size of 0
     * or below falls back to 30. The keyword argument is used only for searches, since
     * loadTrending sets keyword to the trending label itself. The load is posted 10 ms later on a
     * Handler bound to the calling thread's Looper.
     */
    override fun requestItems(
        trending: Boolean,
        keyword: String,
        reset: Boolean,
        pageSize: Int
    ) {
        loading = true
        this.pageSize = if (pageSize > 0) pageSize else 30
        this.trending = trending
        if (reset) {
            offset = 0
            totalCount = -1
        }
        if (trending) {
            Handler().postDelayed({ loadTrending() }, 10)
        } else {
            Handler().postDelayed({ searchKeyword(keyword) }, 10)
        }
    }

    /**
     * Null or empty input is ignored; the tags are reloaded and the new tag shown only if
     * TagStorage.addTags reports a change.
     */
    override fun addTag(tag: String?) {
        if (tag != null && !tag.isEmpty()) {
            val newTags: MutableList<String> = ArrayList<String>()
            val newTag = TagStorage.capitalize(tag)
            newTags.add(newTag)
            if (TagStorage.addTags(context, newTags)) {
                loadTags()
                showTag(newTag)
            }
        }
    }

    override fun getKeyword(): String {
        return keyword
    }

    /**
     * Continues the current mode and keyword without resetting paging. With reset set and
     * everything loaded, offset rewinds to 0, so totalCount 45 at offset 45 starts again from the
     * first page.
     */
    override fun requestMoreItems(reset: Boolean, pageSize: Int) {
        if (reset && !hasMoreItems()) {
            offset = 0
        }
        if (!loading && hasMoreItems()) {
            requestItems(trending, keyword, false, pageSize)
        }
    }

    override fun openItem(gifItem: GifItem) {
        val intent = PlayerIntents.createIntent(context, MediaType.VIDEO)
        val args = Bundle()
        args.putString(
            "fileName", UrlParams.appendPlayParams(
                gifItem.resolveMp4Source(context),
                0, 0, gifItem.title
            )
        )
        // The preference is parsed as an integer, so a non-numeric value throws
        // NumberFormatException; every mode except 2 forces looping.
        val type: Int = Integer.parseInt(
            PrefUtils.getString2(
                context,
                context.getString(R.string.pref_key_gif_source_mode),
                context.getString(R.string.pref_gif_source_mode_default_value)
            )
        )
        if (type != 2) {
            args.putBoolean("player.forceToLoop", true)
        }
        args.putBoolean("player.ignoreHistory", true)
        intent.putExtras(args)
        context.startActivity(intent)
    }

    /**
     * Checks for the file name that downloadItem would write into the download directory.
     */
    override fun isItemSaved(gifItem: GifItem): Boolean {
        val fileName = buildFileName(gifItem)
        return MediaUtils.existsSafe(File(MediaDownloader.getDownloadDirectory(), fileName))
    }

    /**
     * Reloads tags and reselects the current keyword; a new request starts only if capitalizing
     * the keyword changes it.
     */
    override fun refresh() {
        loadTags()
        showTag(keyword)
    }

    /**
     * Passes the original GIF URL and the shared file name to MediaDownloader; progress goes to
     * the view, and on finish the view is told and the store rescanned, whether or not the
     * download succeeded.
     */
    override fun downloadItem(gifItem: GifItem) {
        MediaDownloader(context, gifItem.originalGifUrl,
            buildFileName(gifItem), object : MediaDownloader.Callback {
                override fun onProgress(cur: Long, total: Long) {
                    mView?.updateProgress(cur, total)
                }

                override fun onFinished(success: Boolean) {
                    mView?.onDownloadFinished(success, buildFileName(gifItem))
                    scanLocalItems()
                }
            })
    }

    override fun start() {}

    /**
     * Removes the playback listener added in init; start does nothing.
     */
    override fun stop() {
        repository.removePlaybackListener(this)
    }

    override val isTrending: Boolean
        get() = trending
}
