/*
 * Contract for a presenter that pages GIF results by trending or keyword, keeps the tag list, and
 * plays, opens, checks or downloads items; start and stop come from StartStoppable.
 */
package app.gif

import app.base.StartStoppable

interface GifPresenter : StartStoppable {

    val tags: List<String>

    fun getKeyword(): String

    fun addTag(tag: String?)

    fun requestItems(trending: Boolean, keyword: String, refresh: Boolean = true, pageSize: Int = 30)
    fun playItems(gifs: List<GifItem>?, position: Int, image: Boolean = false)
    fun requestMoreItems(refresh: Boolean = false, pageSize: Int = 30)
    fun openItem(gifItem: GifItem)
    fun isItemSaved(gifItem: GifItem): Boolean
    fun refresh()
    fun downloadItem(gifItem: GifItem)

    val isTrending: Boolean
}
