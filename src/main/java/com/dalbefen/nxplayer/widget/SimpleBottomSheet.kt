/*
 * Wraps any layout resource in a bottom-sheet dialog that opens fully expanded. The constructor
 * inflates the layout, paints it with the theme's primary color, dims the dialog and installs a
 * show listener that expands the sheet. show just opens the dialog.
 */
package com.dalbefen.nxplayer.widget

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import app.media.ThemeHelper
import app.media.ViewUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

class SimpleBottomSheet(context: Context, layoutResId: Int) {
    private val dialog: BottomSheetDialog = BottomSheetDialog(context)

    init {
        val view = LayoutInflater.from(context).inflate(layoutResId, null)
        // Below API 23 the single-argument getColor is used, because the overload that takes a
        // theme does not exist there.
        if (Build.VERSION.SDK_INT < 23) {
            view.setBackgroundColor(context.resources.getColor(ThemeHelper.getThemedResource(context, ThemeHelper.primaryColors)))
        } else {
            view.setBackgroundColor(context.resources.getColor(ThemeHelper.getThemedResource(context, ThemeHelper.primaryColors), null))
        }
        dialog.setContentView(view)
        ViewUtils.dimDialog(dialog)

        //expand the bottom sheet to the maximum size.
        dialog.setOnShowListener(ExpandSheetOnShowListener(view))
    }

    fun show() {
        dialog.show()
    }

    /**
     * The BottomSheetBehavior is looked up on the container that holds the content view. If the
     * cast or the lookup throws, the error is ignored and the sheet keeps its default state.
     */
    class ExpandSheetOnShowListener(private val view: View) : DialogInterface.OnShowListener {
        override fun onShow(dialog: DialogInterface) {
            // expand the bottom sheet to the maximum size.
            try {
                val parent = view.parent as View
                val behavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(parent)
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED)
            } catch (e: Exception) {
                //ignore
            }
        }
    }
}
