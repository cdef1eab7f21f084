/*
 * Builds a bottom-sheet dialog of switches, each tied to a boolean preference that counts as true
 * when unset. The constructor inflates the layout, paints it with the theme's primary colour and
 * binds every switch. It then installs a show listener that opens the sheet fully, so show() only
 * displays the already-built dialog.
 */
package com.dalbefen.nxplayer.widget

import android.app.Activity
import android.content.DialogInterface
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.Switch
import app.media.PrefUtils
import app.media.ThemeHelper
import app.media.ViewUtils
import com.dalbefen.ffplayer.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

class NetworkSharingDialog2(val activity: Activity) {

    private val dialog = BottomSheetDialog(activity)

    init {

        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_networksharing_settings, null)
        // The two-argument Resources.getColor exists only from API 23, so older releases use the
        // one-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            view.setBackgroundColor(activity.resources.getColor(ThemeHelper.getThemedPrimaryColor(activity)))
        } else {
            view.setBackgroundColor(
                activity.resources.getColor(
                    ThemeHelper.getThemedPrimaryColor(activity),
                    null
                )
            )
        }

        bindSwitch(view, R.id.switch_playlists, R.string.pref_key_whattoshare_playlists)
        bindSwitch(view, R.id.switch_audio, R.string.pref_key_whattoshare_audio)
        bindSwitch(view, R.id.switch_videos, R.string.pref_key_whattoshare_videos)
        bindSwitch(view, R.id.switch_images, R.string.pref_key_whattoshare_images)
        bindSwitch(view, R.id.switch_favorites, R.string.pref_key_whattoshare_favorites)
        bindSwitch(view, R.id.switch_search, R.string.pref_key_whattoshare_search)

        dialog.setContentView(view)
        dialog.setTitle(R.string.pref_title_whattoshare)
        dialog.setOnShowListener(ExpandOnShowListener(view))

        ViewUtils.dimDialog(dialog)
    }

    private fun bindSwitch(dialogView: View, switch: Int, preferenceKey: Int) {
        val sw = dialogView.findViewById<Switch>(switch)
        // If the layout lacks this id, the lookup returns null and the switch is skipped rather
        // than bound.
        if (sw != null) {
            sw.isChecked = PrefUtils.getBoolean2(activity, activity.getString(preferenceKey), true)
            // Each toggle writes straight back to the key it was read from, so closing the dialog
            // needs no separate save step.
            sw.setOnCheckedChangeListener { _, isChecked ->
                PrefUtils.putBoolean(activity, activity.getString(preferenceKey), isChecked)
            }
        }
    }

    fun show() {
        dialog.show()
    }

    private class ExpandOnShowListener(private val view: View) : DialogInterface.OnShowListener {

        override fun onShow(di: DialogInterface) {
            try {
                // The inflated view's parent is the sheet container. If that parent is absent or
                // has no BottomSheetBehavior, the exception is swallowed and the sheet keeps its
                // default state.
                val behavior = BottomSheetBehavior.from((view.parent as View))
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED)
            } catch (ignored: Exception) {
            }
        }
    }
}
