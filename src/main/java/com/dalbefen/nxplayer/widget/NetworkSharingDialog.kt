/*
 * Bottom-sheet dialog that turns the HTTP file-sharing service on and off and shows the address
 * where the service can be reached. Construction first disables the server unless the
 * enable-server preference is set. It then inflates the view, sets the switch from whether the
 * server port is busy, and fills the info text from ServerConfig. The switch starts or stops
 * HttpFileService through intents, and the first time it is switched on it also opens
 * NetworkSharingDialog2. show opens the sheet only when ServerConfig reports an address, and shows
 * an error toast otherwise.
 */
package com.dalbefen.nxplayer.widget

import android.app.Activity
import android.content.Intent
import android.content.DialogInterface
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import app.media.PrefUtils
import app.media.ThemeHelper
import app.media.ViewUtils
import com.dalbefen.ffplayer.R
import com.dalbefen.nxplayer.network.httpserver.HttpFileService
import com.dalbefen.nxplayer.network.httpserver.ServerConfig
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

class NetworkSharingDialog(activity: Activity, extraPath: String?) {
    val activity: Activity = activity
    val dialog: BottomSheetDialog = BottomSheetDialog(activity)

    init {
        // Called in init, which runs after the activity property above is assigned, so the
        // preference lookup has a context.
        enableServerIfNeeded()
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_networksharing, null)
        // Below API 23 the single-argument getColor is used, because the overload that takes a
        // theme does not exist there.
        if (Build.VERSION.SDK_INT < 23) {
            view.setBackgroundColor(activity.resources.getColor(ThemeHelper.getThemedPrimaryColor(activity)))
        } else {
            view.setBackgroundColor(activity.resources.getColor(ThemeHelper.getThemedPrimaryColor(activity), null))
        }
        val networkShareSwitch: Switch = view.findViewById(R.id.switch_networksharing)
        // The initial state comes from whether the server port is in use, not from a saved
        // preference.
        networkShareSwitch.isChecked = ServerConfig.isServerPortBusy(activity)
        // The listener is attached after isChecked is set, so setting the initial state does not
        // start or stop the service.
        networkShareSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(v: CompoundButton, isChecked: Boolean) {
                if (isChecked) {
                    startHttpService()

                    // if first time, prompt user to setup
                    if (PrefUtils.getBoolean2(activity, activity.getString(R.string.pref_key_networksharing_first), true)) {
                        PrefUtils.putBoolean(activity, activity.getString(R.string.pref_key_networksharing_first), false)
                        NetworkSharingDialog2(activity).show()
                    }
                } else {
                    stopHttpService()
                }
            }
        })
        val okButton: Button = view.findViewById(R.id.button_ok)
        okButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.dismiss()
            }
        })
        val settingsButton: Button = view.findViewById(R.id.button_settings)
        settingsButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                NetworkSharingDialog2(activity).show()
            }
        })
        val infoText: TextView = view.findViewById(R.id.text_info)
        // With extraPath, a playlist URI built as server address + extraPath is appended after a
        // blank line. When extraPath is null, only the sharing message is shown.
        if (extraPath != null) {
            val networkSharingInfo = String.format(
                activity.getString(R.string.networksharing_msg),
                ServerConfig.getServerAddress(),
                ServerConfig.getServerUrl()
            )
            val playListInfo = String.format(activity.getString(R.string.playlisturi),
                ServerConfig.getServerAddress() + extraPath)
            infoText.text = networkSharingInfo + "\n\n" + playListInfo
        } else {
            val networkSharingInfo = String.format(
                activity.getString(R.string.networksharing_msg),
                ServerConfig.getServerAddress(),
                ServerConfig.getServerUrl()
            )
            infoText.text = networkSharingInfo
        }
        dialog.setContentView(view)
        dialog.setOnShowListener(NetworkSharingOnShowListener(view))
        ViewUtils.dimDialog(dialog)
    }

    private fun enableServerIfNeeded() {
        if (!PrefUtils.getBoolean2(activity, activity.getString(R.string.pref_key_networksharing_enableserver), false)) {
            ServerConfig.disableServer()
        }
    }

    /**
     * Sends ACTION_START to HttpFileService. Any exception from startService is caught and
     * ignored, and the switch is left as it is.
     */
    private fun startHttpService() {
        try {
            val httpService = Intent(activity, HttpFileService::class.java)
            httpService.action = HttpFileService.ACTION_START
            activity.startService(httpService)
        } catch (ignore: Exception) {
        }
    }

    /**
     * Stops HttpFileService with the same kind of intent. Exceptions are caught and ignored.
     */
    private fun stopHttpService() {
        try {
            val httpService = Intent(activity, HttpFileService::class.java)
            httpService.action = HttpFileService.ACTION_STOP
            activity.stopService(httpService)
        } catch (ignore: Exception) {
        }
    }

    fun show() {
        // A null address means no host address is available, so the sheet is not shown.
        if (ServerConfig.getServerAddress() != null) {
            dialog.show()
        } else {
            //show this if host address is not available
            Toast.makeText(activity, R.string.networkerr, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Finds the BottomSheetBehavior on the container that holds the content view and expands it
     * when the dialog shows. If the cast or the lookup fails, the sheet keeps its default state.
     */
    class NetworkSharingOnShowListener(private val view: View) : DialogInterface.OnShowListener {
        override fun onShow(dialog: DialogInterface) {
            try {
                val parent = view.parent as View
                val behavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(parent)
                //expand the bottom sheet to the maximum size.
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED)
            } catch (e: Exception) {
                //ignore
            }
        }
    }
}
