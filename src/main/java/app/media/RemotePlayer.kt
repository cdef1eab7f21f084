/*
 * Sends one item to a remote device for playback. start reads the remote IP from preferences and
 * probes the remote's app-id URL. If the reply begins with "tv", the local HTTP file server is
 * started when its port is free, and the remote is given an encoded locator pointing at the item.
 * Every failure is reported in a dialog or a toast on the activity, and dialog construction errors
 * are swallowed.
 */
package app.media

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.media.mapping.FileDownloader
import com.dalbefen.ffplayer.R
import com.dalbefen.nxplayer.mainui.MainView
import com.dalbefen.nxplayer.network.httpserver.HttpFileService
import com.dalbefen.nxplayer.network.httpserver.ServerConfig
import com.dalbefen.nxplayer.network.httpserver.command.MediaLocator
import com.dalbefen.nxplayer.network.httpserver.command.MediaUrlCodec

/**
 * url may be a remote address or a path on the local server. subType travels to the remote inside
 * the locator.
 */
class RemotePlayer(activity: Activity, private val url: String, private val subType: MediaType) {

    private val activity: Activity

    init {
        this.activity = activity
    }

    fun getActivity(): Activity {
        return activity
    }

    fun start() {
        connectToRemote()
    }

    private fun connectToRemote() {
        val ip: String? = PrefUtils.getString2(activity, "remote.ip", "")
        // With no saved IP the error dialog is still shown, formatted with an empty string.
        if (ip.isNullOrEmpty()) {
            showFormattedDialog(R.string.remoteconnecterror, ip ?: "")
        } else {
            val typeUrl: String = ServerConfig.getAppIdUrl(ip)
            // Probe of the remote: a failed download reports a connection error, while a reply
            // that does not start with "tv" reports a type error.
            FileDownloader(typeUrl, object : FileDownloader.DownloadListener {
                override fun onProgress(downloaded: Long, total: Long) {}

                override fun onFinished(success: Boolean, cancelled: Boolean) {
                    if (!success) {
                        showFormattedDialog(R.string.remoteconnecterror, ip)
                    }
                }

                override fun onFileReady(path: String, success: Boolean) {
                    if (!path.isNullOrEmpty()) {
                        if (path.startsWith("tv")) {
                            startPlayback()
                        } else {
                            showMessageDialog(R.string.remotetypeerror)
                        }
                    }
                }
            }, true)
        }
    }

    /**
     * Reads the sharing preference and disables the server when sharing is off; startPlayback
     * calls it just before starting the service.
     */
    private fun stopServerIfDisabled() {
        val enabled: Boolean = PrefUtils.getBoolean2(activity, activity.getString(R.string.pref_key_networksharing_enableserver), false)
        if (!enabled) {
            ServerConfig.disableServer()
        }
    }

    private fun sendPlaybackRequest() {
        val ip: String? = PrefUtils.getString2(activity, "remote.ip", "")
        if (!ip.isNullOrEmpty()) {
            val absoluteUrl: String
            // Remote URLs pass through unchanged, while local paths are made absolute against this
            // device's server URL so the remote can reach them.
            if (MediaUtils.isRemoteUrl(url)) {
                absoluteUrl = url
            } else {
                absoluteUrl = ServerConfig.getServerUrl() + url
            }
            // The subtype and absolute URL are encoded into a single payload and embedded in the
            // remote's play-stream URL.
            val locator: MediaLocator = MediaLocator(subType, absoluteUrl)
            val encodedPayload: String = MediaUrlCodec.encode(locator)
            val playbackUrl: String = ServerConfig.getPlayStreamUrl(ip, encodedPayload)
            FileDownloader(playbackUrl, null, object : FileDownloader.DownloadListener {
                override fun onProgress(downloaded: Long, total: Long) {}

                override fun onFinished(success: Boolean, cancelled: Boolean) {
                    // Only transport failure is reported; the reply body is not acted on.
                    if (!success) {
                        Toast.makeText(activity, R.string.playbackerror, Toast.LENGTH_LONG).show()
                    }
                }

                override fun onFileReady(path: String, success: Boolean) {
                    if (success && !path.isNullOrEmpty()) {
                        val matched: Boolean = path == "OK"
                        if (matched) {
                        }
                    }
                }
            })
        }
    }

    /**
     * Skipped once the activity is finishing, and any exception is swallowed. The positive button
     * only works if the activity implements MainView.
     */
    private fun showMessageDialog(messageRes: Int) {
        try {
            if (!activity.isFinishing) {
                val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
                builder.setTitle(R.string.remoteplay)
                builder.setMessage(messageRes)
                builder.setPositiveButton(
                    R.string.remoteexplorer,
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            if (activity is MainView) {
                                (activity as MainView).showClassification()
                            }
                        }
                    })
                builder.setNegativeButton(R.string.cancel, null)
                val dialog: Dialog = builder.create()
                ViewUtils.dimDialog(dialog)
                dialog.show()
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Same dialog as showMessageDialog, except that the message resource is used as a format
     * string with value, the remote IP, substituted in.
     */
    private fun showFormattedDialog(messageRes: Int, value: String) {
        try {
            if (!activity.isFinishing) {
                val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
                builder.setTitle(R.string.remoteplay)
                val msg: String = String.format(activity.getString(messageRes), value)
                builder.setMessage(msg)
                builder.setPositiveButton(
                    R.string.remoteexplorer,
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            if (activity is MainView) {
                                (activity as MainView).showClassification()
                            }
                        }
                    })
                builder.setNegativeButton(R.string.cancel, null)
                val dialog: Dialog = builder.create()
                ViewUtils.dimDialog(dialog)
                dialog.show()
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * The service is started only when the server port is free. The playback request is sent
     * either way, on the assumption that a busy port means a server is already listening.
     */
    private fun startPlayback() {
        if (!ServerConfig.isServerPortBusy(activity)) {
            stopServerIfDisabled()
            startServerService()
        }
        sendPlaybackRequest()
    }

    /**
     * Start failures are swallowed, so the playback request still goes out and may then fail with
     * the playback-error toast.
     */
    private fun startServerService() {
        try {
            val serviceIntent: Intent = Intent(activity, HttpFileService::class.java)
            serviceIntent.setAction(HttpFileService.ACTION_START)
            activity.startService(serviceIntent)
        } catch (e: Exception) {
        }
    }
}
