/*
 * Drives one spinner progress dialog through integer commands: 0 shows it, 1 refreshes its text,
 * and 2 dismisses it and clears the stored message. A non-empty message passed with any command
 * first replaces the remembered text.
 */
package com.dalbefen.nxplayer.widget

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface

internal class ProgressDialogHelper(private val context: Context) {

    private var dialog: ProgressDialog? = null
    private var message: String = ""

    private fun showDialog() {
        // The null check keeps repeated show commands from stacking dialogs. Any dismissal resets
        // the field through the listener, so a later show builds a fresh dialog.
        if (dialog == null) {
            dialog = ProgressDialog(context)
            dialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            dialog!!.setMessage(message)
            dialog!!.setOnDismissListener { setDialog(null) }
            dialog!!.show()
        }
    }

    fun setDialog(dialog: ProgressDialog?) {
        this.dialog = dialog
    }

    fun update(what: Int, message: String?, shouldAffectView: Boolean) {
        if (message != null && message.isNotEmpty()) {
            this.message = message
        }
        when (what) {
            // show
            0 -> if (shouldAffectView)
                showDialog()

            // update the message text
            1 -> {
                dialog?.setMessage(this.message)
            }

            // hide
            2 -> {
                if (dialog != null) {
                    dialog!!.dismiss()
                    dialog = null
                }
                this.message = ""
            }
        }
    }
}
