/*
 * Shows or hides a toolbar layout from a boolean preference keyed by the caller's prefix,
 * defaulting to visible. Each toggle flips both the view and the stored flag.
 */
package com.dalbefen.nxplayer.widget

import android.view.View
import android.widget.LinearLayout
import app.media.PrefUtils

class ToolbarVisibilityController(val layout: LinearLayout, prefix: String) {

    /**
     * For prefix "video" the key becomes "video.toolbar.display", so each prefix keeps its own
     * setting.
     */
    private val key = prefix + ".toolbar.display"

    init {
        val displayToolbar = PrefUtils.getBoolean2(layout.context, key, true)
        if (displayToolbar) {
            layout.visibility = View.VISIBLE
        } else {
            layout.visibility = View.GONE
        }
    }

    val isVisible: Boolean
        get() = layout.visibility == View.VISIBLE

    fun toggleVisibility() {
        if (layout.visibility == View.VISIBLE) {
            PrefUtils.putBoolean(layout.context, key, false)
            layout.visibility = View.GONE
        } else {
            PrefUtils.putBoolean(layout.context, key, true)
            layout.visibility = View.VISIBLE
        }
    }
}
