package com.dalbefen.nxplayer.widget

import android.app.Activity
import android.content.DialogInterface
import android.os.Build
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.media.PrefUtils
import app.media.ThemeHelper
import com.dalbefen.ffplayer.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.Timer
import java.util.TimerTask

class ExitDialog(activity: Activity, callback: ExitListener) {
    val dialog: BottomSheetDialog = BottomSheetDialog(activity)
    val autoDismissTimer: Timer = Timer()

    interface ExitListener {
        fun onExit()
        fun onRateClicked()
        fun onDismiss()
    }

    init {
        val view = LayoutInflater.from(activity).inflate(R.layout.layout_exit_notification, null)
        // The getColor overload that takes a Theme exists from API 23; older levels use the
        // one-argument form.
        if (Build.VERSION.SDK_INT < 23) {
            view.setBackgroundColor(activity.resources.getColor(ThemeHelper.getThemedResource(activity, ThemeHelper.primaryColors)))
        } else {
            view.setBackgroundColor(activity.resources.getColor(ThemeHelper.getThemedResource(activity, ThemeHelper.primaryColors), null))
        }
        // add rate highlight link
        val ratelayout: TextView = view.findViewById(R.id.text_rating)
        // The rate link shows only if the user has not rated and the run count is above 20.
        if (PrefUtils.getBoolean2(activity, "review.rated", false) ||
            PrefUtils.getInt2(activity, "review.runningtimes", 0) <= 20
        ) {
            ratelayout.visibility = View.GONE
        } else {
            ratelayout.visibility = View.VISIBLE
            ratelayout.setOnClickListener(RateClickListener(callback))
        }
        dialog.setContentView(view)

        //intercept back button, do not close dialog
        dialog.setOnKeyListener(object : DialogInterface.OnKeyListener {
            // Every key is consumed, not only back. Back also cancels the auto-dismiss timer
            // before onExit.
            override fun onKey(dialogInterface: DialogInterface, keyCode: Int, keyEvent: KeyEvent): Boolean {
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_UP) {
                    autoDismissTimer.cancel()
                    callback.onExit()
                }
                return true //return true: block key event pass to upper layers
            }
        })
        // Fires for every dismissal, including dismiss, the auto-dismiss timer and the OK path.
        dialog.setOnDismissListener { d ->
            autoDismissTimer.cancel()
            ExitDismissListener(callback).onDismiss(d)
        }
    }

    fun dismiss() {
        dialog.dismiss()
    }

    /**
     * autoDismissTimer is shared by this instance. After back or a dismissal has cancelled it, schedule throws
     * IllegalStateException, so this is not called again after onExit or a dismissal.
     */
    fun showWithAutoDismiss() {
        dialog.show()
        // manual cancel the below dialog after 2 seconds
        autoDismissTimer.schedule(object : TimerTask() {
            override fun run() {
                dialog.dismiss()
            }
        }, 2000)
    }

    class RateClickListener(private val callback: ExitListener) : View.OnClickListener {
        override fun onClick(view: View) {
            callback.onRateClicked()
        }
    }

    class ExitDismissListener(private val callback: ExitListener) : DialogInterface.OnDismissListener {
        override fun onDismiss(dialog: DialogInterface) {
            callback.onDismiss()
        }
    }
}
