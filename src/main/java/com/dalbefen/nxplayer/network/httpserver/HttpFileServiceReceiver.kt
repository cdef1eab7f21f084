/*
 * Receives the shutdown broadcast from the network-sharing notification's stop action and stops
 * HttpFileService, whose onDestroy then stops the server.
 */
package com.dalbefen.nxplayer.network.httpserver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class HttpFileServiceReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_SHUTDOWN = "com.dalbefen.ffplayer.httpservice.SHUTDOWN"
    }

    private fun stopHttpService(context: Context?) {
        // Any exception from stopService is swallowed, so a failed stop leaves the service running
        // without any report.
        try {
            val it = Intent(context, HttpFileService::class.java)
            it.action = HttpFileService.ACTION_STOP
            context?.stopService(it)
        } catch (ignored: Exception) {
        }

    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == ACTION_SHUTDOWN) {
            stopHttpService(context)
        }
    }

}
