/*
 * Foreground service that owns a FileHttpServer and drives it through intent actions: start runs
 * the server and posts a notification showing the server URL, stop shuts the server down and ends
 * the service, and refresh asks the server to refresh its provider. The notification's stop button
 * broadcasts to HttpFileServiceReceiver, which stops this service, so onDestroy also stops the
 * server.
 */
package com.dalbefen.nxplayer.network.httpserver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.dalbefen.ffplayer.R

class HttpFileService : Service() {

    companion object {

        const val ACTION_START = "com.dalbefen.ffplayer.httpservice.START"
        const val ACTION_STOP = "com.dalbefen.ffplayer.httpservice.STOP"
        const val ACTION_REFRESH = "com.dalbefen.ffplayer.httpservice.REFRESH"
    }

    private var server: FileHttpServer? = null

    private fun showNotification() {
        val builder: NotificationCompat.Builder
        // From Android O a notification needs a channel; creating the same channel id again on
        // later starts does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val id = "cid_httpserver_01"
            val name = getString(R.string.networksharing)
            val channel = NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT)
            val neman = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            neman.createNotificationChannel(channel)
            builder = NotificationCompat.Builder(applicationContext, channel.id)
        } else {
            builder = NotificationCompat.Builder(applicationContext)
        }
        val it = Intent(this, HttpFileServiceReceiver::class.java)
        it.action = HttpFileServiceReceiver.ACTION_SHUTDOWN
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            it.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0)
        }
        val pi = PendingIntent.getBroadcast(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
        builder.setSmallIcon(R.mipmap.launcher)
        builder.setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.launcher))
        builder.setContentTitle(getString(R.string.networksharing))
        builder.setContentText(ServerConfig.getServerUrl())
        builder.addAction(R.drawable.ic_stop, getString(R.string.stopsharing), pi)
        val ms = androidx.media.app.NotificationCompat.MediaStyle()
        ms.setShowActionsInCompactView(0)
        builder.setStyle(ms)
        builder.setAutoCancel(true)
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
        // Id 1 is reused, so each start replaces the same foreground notification instead of
        // adding another.
        startForeground(1, builder.build())
    }

    private fun hideNotification() {
        stopForeground(true)
    }

    override fun onCreate() {
        super.onCreate()

        val port = ServerConfig.getServerPort()
        // The server is only constructed here; it does not listen until ACTION_START calls start.
        server = FileHttpServer(applicationContext, port)
    }

    override fun onDestroy() {
        super.onDestroy()

        server?.stop()
        server = null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.also {
            val action = it.action
            if (action == ACTION_START) {
                // If start throws, for example because the port cannot be bound, the service stops
                // itself and no notification is shown.
                try {
                    server?.start()
                    showNotification()
                } catch (ignored: Exception) {
                    stopSelf()
                }
            } else if (action == ACTION_STOP) {
                server?.stop()
                hideNotification()
                stopSelf()
            } else if (action == ACTION_REFRESH) {
                server?.refresh()
            }
        }

        // START_STICKY lets the system restart the service after it is killed; that restart
        // delivers a null intent, which the also block skips, so the server stays stopped until a
        // new start action arrives.
        return Service.START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

}
