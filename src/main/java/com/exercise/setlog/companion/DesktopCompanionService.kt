/*
 * Keeps the companion server running in a foreground service. Callers use start, stop and restart.
 * onStartCommand puts up the ongoing notification, then creates a server unless one is already
 * running, and startServer publishes either the running state or the start error to
 * DesktopCompanionStateHolder. onDestroy stops the server and resets that state.
 */
package com.exercise.setlog.companion

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.exercise.setlog.R
import com.exercise.setlog.SetLogApp
import java.util.UUID

/**
 * Foreground service that runs [DesktopCompanionServer] on the state's port with a fresh pairing
 * token and publishes it through [DesktopCompanionStateHolder]; stopping the service stops the
 * server and resets the state. A failed start is published as the state's error.
 */
class DesktopCompanionService : Service() {
    /**
     * Null while no server runs, including after a failed start.
     */
    private var server: DesktopCompanionServer? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val port = DesktopCompanionStateHolder.state.value.port
        // startForeground runs first on every command, as a service started through
        // startForegroundService must call it, even when the start below then fails.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(port), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        // A restart drops the old server, so the code below creates a new one with a new token and
        // the current Tailscale-only setting.
        if (intent?.action == ACTION_RESTART) {
            server?.stop()
            server = null
        }
        // A plain start while a server is already running keeps that server and its token.
        if (server == null) startServer(port)
        // Not sticky: if the process is killed, the service is not recreated.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The state is reset only when a server ran, so an error published by a failed start stays
        // visible after the service stops.
        if (server != null) {
            server?.stop()
            server = null
            DesktopCompanionStateHolder.reset()
        }
        super.onDestroy()
    }

    private fun startServer(port: Int) {
        val app = application as SetLogApp
        val tailscaleOnly = app.preferences.companionTailscaleOnly.value
        // A random UUID without dashes, 32 hex characters, made anew on every server start.
        val token = UUID.randomUUID().toString().replace("-", "")
        try {
            val started = DesktopCompanionServer(app.repository, app.preferences, port, token, tailscaleOnly)
            started.start()
            server = started
            // Endpoints are computed once here, so addresses the device gains later appear only
            // after a restart.
            DesktopCompanionStateHolder.update(
                DesktopCompanionState(
                    isRunning = true,
                    port = port,
                    token = token,
                    endpoints = started.endpoints(),
                    tailscaleOnly = tailscaleOnly,
                )
            )
        } catch (e: Exception) {
            // The error state keeps the port and the Tailscale-only setting, so they can still be
            // shown next to the message.
            DesktopCompanionStateHolder.update(
                DesktopCompanionState(port = port, tailscaleOnly = tailscaleOnly, error = e.message ?: e.javaClass.simpleName)
            )
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            // The service stops itself; onDestroy then finds no server and leaves the error in
            // place.
            stopSelf()
        }
    }

    private fun notification(port: Int): Notification {
        // Calling this again with an existing channel id does not create a second channel.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Desktop Companion", NotificationManager.IMPORTANCE_LOW)
        )
        // The tap opens the app's launch activity; without a launch intent the notification has no
        // tap action.
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_qs_companion)
            .setContentTitle("Set Log Desktop")
            .setContentText("Desktop Companion active · :$port")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "desktop_companion"
        private const val NOTIFICATION_ID = 8765
        private const val ACTION_RESTART = "com.exercise.setlog.companion.RESTART"

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, DesktopCompanionService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, DesktopCompanionService::class.java))
        }

        /** Starts the server again with a new token, so changed settings (Tailscale-only) apply. */
        fun restart(context: Context) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, DesktopCompanionService::class.java).setAction(ACTION_RESTART),
            )
        }
    }
}
