/*
 * Switches a RecyclerView between a one-column list and a multi-column grid by changing the span
 * count of a single GridLayoutManager, and stores the choice in a preference. Construction
 * restores the stored type. toggleViewType flips and saves it, then attachLayoutListener
 * recomputes spans on every global layout until the RecyclerView has a nonzero width.
 * isViewTypeChanged catches a preference changed elsewhere. The scroll-position helpers let
 * callers keep their place across a switch.
 */
package com.dalbefen.nxplayer.widget

import android.view.View
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.media.PrefUtils
import app.media.ThemeHelper
import com.dalbefen.ffplayer.R

/**
 * A class to handle switching of RecyclerView layout type between grid view and list view.
 */
class RecyclerViewTypeSwitcher(private val parentView: View): ViewTreeObserver.OnGlobalLayoutListener {
    private val layoutManager: GridLayoutManager
    val recyclerView: RecyclerView
    var viewType: Int = 1    // 1 - grid view, 0 list view
        private set

    init {
        recyclerView = parentView.findViewById(R.id.recycler_view)
        // restore recycler view layout type
        viewType = PrefUtils.getInt2(parentView.context,
            parentView.context.getString(R.string.pref_key_general_viewtype), 1)
        // Stored values above 1 become grid. refreshLayout also treats every value other than 0 as
        // grid.
        if (viewType > 1) viewType = 1

        // Starts with one span, and refreshLayout sets the real count.
        layoutManager = GridLayoutManager(parentView.context, 1)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = layoutManager
    }

    private fun refreshLayout() : Boolean {
        if (viewType == 0) {
            layoutManager.spanCount = 1
        } else {
            layoutManager.spanCount = ThemeHelper.calculateGridColumns(recyclerView)
        }
        recyclerView.requestLayout()
        // The grid column count depends on the measured width, so false here keeps the layout
        // listener attached for the next pass.
        return recyclerView.width > 0
    }

    fun isViewTypeChanged(): Boolean {
        // has view type been change?
        if (viewType != PrefUtils.getInt2(parentView.context,
                parentView.context.getString(R.string.pref_key_general_viewtype), 1)
        ) {
            // Flipping the local value brings it in line with the stored one. Example: stored 0
            // and local 1 gives 0, which is written back unchanged.
            toggleViewType()
            return true
        }
        return false
    }

    fun saveScrollPosition(): ScrollPosition {
        val pos = layoutManager.findFirstVisibleItemPosition()
        val scrollMark = ScrollPosition(pos, 0)
        // Offset is 0 when layoutManager.findViewByPosition(pos) returns null.
        scrollMark.offset = layoutManager.findViewByPosition(pos)?.let {
            // Example: an item top of 40 px with a 16 px top padding gives offset 24, which
            // restoreScrollPosition passes to scrollToPositionWithOffset.
            it.top - layoutManager.paddingTop
        } ?: 0

        return scrollMark
    }

    fun toggleViewType() {
        viewType = if (viewType == 0) 1 else 0

        PrefUtils.putInt(recyclerView.context,
            recyclerView.context.getString(R.string.pref_key_general_viewtype), viewType)

        attachLayoutListener()
    }

    fun restoreScrollPosition(pos: ScrollPosition) {
        layoutManager.scrollToPositionWithOffset(pos.position, pos.offset)
    }

    fun attachLayoutListener() {
        recyclerView.viewTreeObserver.addOnGlobalLayoutListener(this)
        refreshLayout()
    }

    override fun onGlobalLayout() {
        if (refreshLayout()) {
           recyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }

    class ScrollPosition(val position: Int, var offset: Int)
}
