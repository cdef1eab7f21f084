/*
 * Receives pages of GIF items, tag selection, and download progress and results from its attached
 * GifPresenter.
 */
package app.gif

import app.base.Attachable

interface GifView2 : Attachable<GifPresenter> {

    fun showItems(items: List<GifItem>, scrollPos: Int)
    fun updateProgress(current: Long, total: Long)
    fun onDownloadFinished(success: Boolean, fileName: String)
    fun showTags(tags: List<String>?, selectedPos: Int)
}
