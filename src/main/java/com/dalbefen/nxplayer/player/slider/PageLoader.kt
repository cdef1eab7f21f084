/*
 * Requests one page of GIF media at a time from the Giphy API client and writes the resulting URLs
 * into the existing items of a PlaylistManager or the existing pages of an ImageSliderLayout.
 * loadPlaylist and loadSlider choose the trending or the search request. Each request sizes its
 * limit through clampLimit, and its completion handler stores the returned offset and total before
 * copying URLs over. offset and totalCount are shared by all four request methods, so a page
 * normally continues where the previous response ended and wraps to the start once the total is
 * used up.
 */
package com.dalbefen.nxplayer.player.slider

import android.content.Context
import android.net.Uri
import app.gif.GifItem
import com.giphy.sdk.core.models.Media
import com.giphy.sdk.core.models.enums.MediaType
import com.giphy.sdk.core.models.enums.RatingType
import com.giphy.sdk.core.network.api.CompletionHandler
import com.giphy.sdk.core.network.api.GPHApiClient
import com.giphy.sdk.core.network.response.ListMediaResponse
import com.dalbefen.ffplayer.R
import com.dalbefen.nxplayer.player.PlaylistManager
import com.dalbefen.nxplayer.widget.ImageSliderLayout

/**
 * Fills a playlist or slider with URLs from paged results for tag. An empty tag selects the trending
 * request, which takes no tag, instead of the search.
 */
class PageLoader(
    private val context: Context,
    private val tag: String,
    initialOffset: Int,
) {
    /**
     * The client is built from an API key held as a string resource, so the Context must resolve
     * that resource when the loader is constructed.
     */
    private val client: GPHApiClient = GPHApiClient(context.getString(R.string.giphy_api_key))
    /**
     * Start position of the next request: moved forward by every response that carries pagination,
     * and reset to 0 by clampLimit once it reaches the total.
     */
    private var offset: Int = initialOffset
    /**
     * -1 means no response has reported a total yet; while it stays -1, limits are not clamped and
     * loads are never skipped.
     */
    private var totalCount: Int = -1

    /**
     * Caps the requested count at what remains after offset. Example: total 50, offset 45, limit
     * 10 gives 5. When nothing remains (offset 50), it wraps offset to 0 and returns min(10, 50) =
     * 10. Kotlin evaluates arguments left to right, so the offset argument that follows this call
     * in each request already sees the reset value.
     */
    private fun clampLimit(limit: Int): Int {
        if (totalCount >= 0) {
            val remaining = totalCount - offset
            if (remaining > 0) {
                return Math.min(limit, remaining)
            }
            offset = 0
            return Math.min(limit, totalCount)
        }
        return limit
    }

    private fun searchPlaylistPage(playlist: PlaylistManager, useGif: Boolean) {
        // There is no error path: a failed request or a null result leaves offset, totalCount and
        // the target unchanged, and the error argument is ignored.
        client.search(
            tag,
            MediaType.gif,
            clampLimit(playlist.size()),
            offset,
            RatingType.g,
            null,
            object : CompletionHandler<ListMediaResponse?> {
                override fun onComplete(
                        result: ListMediaResponse?,
                        error: Throwable?,
                ) {
                    if (result != null) {
                        // Without pagination the offset does not move, so the next load asks for
                        // the same page again, although this page's URLs are still applied.
                        if (result.pagination != null) {
                            // The next offset is pagination offset + count, and the known total is totalCount.
                            setOffset(result.pagination.offset + result.pagination.count)
                            setTotalCount(result.pagination.totalCount)
                        }
                        applyPlaylistUrls(playlist, result.data, useGif)
                    }
                }
            },
        )
    }

    private fun searchSliderPage(slider: ImageSliderLayout, useGif: Boolean) {
        // Same flow as searchPlaylistPage, but sized by the slider's page count and writing into
        // slider options instead of playlist items.
        client.search(
            tag,
            MediaType.gif,
            clampLimit(slider.count()),
            offset,
            RatingType.g,
            null,
            object : CompletionHandler<ListMediaResponse?> {
                override fun onComplete(
                        result: ListMediaResponse?,
                        error: Throwable?,
                ) {
                    if (result != null) {
                        if (result.pagination != null) {
                            setOffset(result.pagination.offset + result.pagination.count)
                            setTotalCount(result.pagination.totalCount)
                        }
                        applySliderUrls(slider, result.data, useGif)
                    }
                }
            },
        )
    }

    private fun trendingPlaylistPage(playlist: PlaylistManager, useGif: Boolean) {
        // Unlike search, trending takes no tag. Limit, offset and completion handling match the
        // search variants.
        client.trending(
            MediaType.gif,
            clampLimit(playlist.size()),
            offset,
            RatingType.g,
            object : CompletionHandler<ListMediaResponse?> {
                override fun onComplete(
                        result: ListMediaResponse?,
                        error: Throwable?,
                ) {
                    if (result != null) {
                        if (result.pagination != null) {
                            setOffset(result.pagination.offset + result.pagination.count)
                            setTotalCount(result.pagination.totalCount)
                        }
                        applyPlaylistUrls(playlist, result.data, useGif)
                    }
                }
            },
        )
    }

    private fun trendingSliderPage(slider: ImageSliderLayout, useGif: Boolean) {
        client.trending(
            MediaType.gif,
            clampLimit(slider.count()),
            offset,
            RatingType.g,
            object : CompletionHandler<ListMediaResponse?> {
                override fun onComplete(
                        result: ListMediaResponse?,
                        error: Throwable?,
                ) {
                    if (result != null) {
                        if (result.pagination != null) {
                            setOffset(result.pagination.offset + result.pagination.count)
                            setTotalCount(result.pagination.totalCount)
                        }
                        applySliderUrls(slider, result.data, useGif)
                    }
                }
            },
        )
    }

    /**
     * Overwrites the URI and title of the first min(playlist size, result size) items in place,
     * pairing result i with item i. Items beyond the result count keep their old values, and
     * nothing is added or removed. Example: a playlist of 10 with 6 results updates items 0 to 5.
     * useGif picks the GIF URL over the MP4 URL, both resolved by GifItem with the Context.
     */
    private fun applyPlaylistUrls(
            playlist: PlaylistManager,
            list: List<Media>,
            useGif: Boolean,
    ) {
        if (Math.min(playlist.size(), list.size) > 0) {
            val commonCount = Math.min(playlist.size(), list.size)
            for (i in 0..<commonCount) {
                val source = list[i]
                val sample = playlist.getItem(i)
                val converted = GifItem.fromMedia(source)
                sample.setUri(
                        if (useGif) Uri.parse(converted.resolveGifSource(context))
                        else Uri.parse(converted.resolveMp4Source(context))
                )
                sample.setTitle(converted.title)
            }
        }
    }

    /**
     * Uses the same index pairing as applyPlaylistUrls for slider pages, but only the image source
     * is set and no title is written.
     */
    private fun applySliderUrls(
            slider: ImageSliderLayout,
            list: List<Media>,
            useGif: Boolean,
    ) {
        if (Math.min(slider.count(), list.size) > 0) {
            val commonCount = Math.min(slider.count(), list.size)
            for (i in 0..<commonCount) {
                val source = list[i]
                val options = slider.options(i)
                val converted = GifItem.fromMedia(source)
                if (useGif) {
                    options.image(converted.resolveGifSource(context))
                } else {
                    options.image(converted.resolveMp4Source(context))
                }
            }
        }
    }

    /**
     * Skips the request once a total is known and the playlist already holds at least that many
     * items. Example: with total 20, a playlist of 25 makes no request, while a playlist of 10
     * asks for up to 10 items from offset, clamped to what remains. A total of 0 always skips.
     */
    fun loadPlaylist(playlist: PlaylistManager, useGif: Boolean) {
        if ((totalCount == -1) || (playlist.size() < totalCount)) {
            if (tag.isEmpty()) {
                trendingPlaylistPage(playlist, useGif)
            } else {
                searchPlaylistPage(playlist, useGif)
            }
        }
    }

    fun loadSlider(slider: ImageSliderLayout, useGif: Boolean) {
        if ((totalCount == -1) || (slider.count() < totalCount)) {
            if (tag.isEmpty()) {
                trendingSliderPage(slider, useGif)
            } else {
                searchSliderPage(slider, useGif)
            }
        }
    }

    /**
     * The completion handlers call this. A call from outside changes the clamping and skip
     * decisions of later loads in the same way.
     */
    fun setTotalCount(total: Int) {
        totalCount = total
    }

    /**
     * An offset at or past the known total makes the next clampLimit wrap it to 0.
     */
    fun setOffset(newOffset: Int) {
        offset = newOffset
    }
}
