package com.dalbefen.nxplayer.player.slider

import android.content.Context
import android.net.Uri
import app.gif.GifItem
import com.dalbefen.ffplayer.R
import com.dalbefen.nxplayer.player.PlaylistManager
import com.dalbefen.nxplayer.widget.ImageSliderLayout

/**
 * Fills a playlist or slider with URLs from paged results for tag. An empty tag selects the b
 * request, which takes no tag, instead of the a search.
 */
class PageLoader(
    private val context: Context,
    private val tag: String,
    initialOffset: Int,
) {
    private val client: c.f.a.a.b.a.d_2 = c.f.a.a.b.a.d_2(context.getString(R.string.giphy_api_key))
    private var offset: Int = initialOffset
    /**
     * -1 means the total is not known yet, so loads are not limited until the first response
     * arrives.
     */
    private var totalCount: Int = -1

    /**
     * Caps the page at the items left after offset. Example: total 50, offset 45, limit 10 gives
     * 5. At or past the end, offset wraps to 0, so total 50, offset 50 gives limit 10 from the
     * start. A total of 0 gives limit 0.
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
        client.a(
            tag,
            c.f.a.a.a.g.b_2.gif,
            clampLimit(playlist.size()),
            offset,
            c.f.a.a.a.g.c_2.g,
            null,
            object : c.f.a.a.b.a.a_2<c.f.a.a.b.c.c_2?> {
                override fun a(
                        result: c.f.a.a.b.c.c_2?,
                        error: Throwable?,
                ) {
                    // A null result leaves offset, totalCount and every item unchanged, and the
                    // error is not used.
                    if (result != null) {
                        if (result.pagination != null) {
                            // The next offset is pagination b() + a(), and the known total is c().
                            setOffset(result.pagination.b() + result.pagination.a())
                            setTotalCount(result.pagination.c())
                        }
                        applyPlaylistUrls(playlist, result.a(), useGif)
                    }
                }
            },
        )
    }

    private fun searchSliderPage(slider: ImageSliderLayout, useGif: Boolean) {
        client.a(
            tag,
            c.f.a.a.a.g.b_2.gif,
            clampLimit(slider.count()),
            offset,
            c.f.a.a.a.g.c_2.g,
            null,
            object : c.f.a.a.b.a.a_2<c.f.a.a.b.c.c_2?> {
                override fun a(
                        result: c.f.a.a.b.c.c_2?,
                        error: Throwable?,
                ) {
                    if (result != null) {
                        if (result.pagination != null) {
                            setOffset(result.pagination.b() + result.pagination.a())
                            setTotalCount(result.pagination.c())
                        }
                        applySliderUrls(slider, result.a(), useGif)
                    }
                }
            },
        )
    }

    private fun trendingPlaylistPage(playlist: PlaylistManager, useGif: Boolean) {
        client.b(
            c.f.a.a.a.g.b_2.gif,
            clampLimit(playlist.size()),
            offset,
            c.f.a.a.a.g.c_2.g,
            object : c.f.a.a.b.a.a_2<c.f.a.a.b.c.c_2?> {
                override fun a(
                        result: c.f.a.a.b.c.c_2?,
                        error: Throwable?,
                ) {
                    if (result != null) {
                        if (result.pagination != null) {
                            setOffset(result.pagination.b() + result.pagination.a())
                            setTotalCount(result.pagination.c())
                        }
                        applyPlaylistUrls(playlist, result.a(), useGif)
                    }
                }
            },
        )
    }

    private fun trendingSliderPage(slider: ImageSliderLayout, useGif: Boolean) {
        client.b(
            c.f.a.a.a.g.b_2.gif,
            clampLimit(slider.count()),
            offset,
            c.f.a.a.a.g.c_2.g,
            object : c.f.a.a.b.a.a_2<c.f.a.a.b.c.c_2?> {
                override fun a(
                        result: c.f.a.a.b.c.c_2?,
                        error: Throwable?,
                ) {
                    if (result != null) {
                        if (result.pagination != null) {
                            setOffset(result.pagination.b() + result.pagination.a())
                            setTotalCount(result.pagination.c())
                        }
                        applySliderUrls(slider, result.a(), useGif)
                    }
                }
            },
        )
    }

    private fun applyPlaylistUrls(
            playlist: PlaylistManager,
            list: List<c.f.a.a.a.c_2>,
            useGif: Boolean,
    ) {
        // Only the first min(size, results) items are overwritten. Any further items keep their
        // previous URI and title.
        if (Math.min(playlist.size(), list.size) > 0) {
            val commonCount = Math.min(playlist.size(), list.size)
            for (i in 0..<commonCount) {
                val source = list[i]
                val sample = playlist.getItem(i)
                val converted = GifItem.factory.create(source)
                // useGif picks the GIF source, otherwise the MP4 source.
                sample.setUri(
                        if (useGif) Uri.parse(converted.resolveGifSource(context))
                        else Uri.parse(converted.resolveMp4Source(context))
                )
                sample.setTitle(converted.title)
            }
        }
    }

    private fun applySliderUrls(
            slider: ImageSliderLayout,
            list: List<c.f.a.a.a.c_2>,
            useGif: Boolean,
    ) {
        if (Math.min(slider.count(), list.size) > 0) {
            val commonCount = Math.min(slider.count(), list.size)
            for (i in 0..<commonCount) {
                val source = list[i]
                val options = slider.options(i)
                val converted = GifItem.factory.create(source)
                if (useGif) {
                    options.j(converted.resolveGifSource(context))
                } else {
                    options.j(converted.resolveMp4Source(context))
                }
            }
        }
    }

    fun loadPlaylist(playlist: PlaylistManager, useGif: Boolean) {
        // No request is made once the playlist size reaches the known total.
        if ((totalCount == -1) || (playlist.size() < totalCount)) {
            if (tag.isEmpty()) {
                trendingPlaylistPage(playlist, useGif)
            } else {
                searchPlaylistPage(playlist, useGif)
            }
        }
    }

    fun loadSlider(slider: ImageSliderLayout, useGif: Boolean) {
        // No request is made once the slider count reaches the known total.
        if ((totalCount == -1) || (slider.count() < totalCount)) {
            if (tag.isEmpty()) {
                trendingSliderPage(slider, useGif)
            } else {
                searchSliderPage(slider, useGif)
            }
        }
    }

    fun setTotalCount(total: Int) {
        totalCount = total
    }

    fun setOffset(newOffset: Int) {
        offset = newOffset
    }
}
