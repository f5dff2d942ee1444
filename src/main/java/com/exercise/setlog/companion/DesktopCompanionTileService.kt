/*
 * Quick Settings tile that starts or stops the desktop companion service and shows its status.
 * When the tile starts listening, it copies the shared holder's current snapshot into the tile. On
 * a click it reads the holder only to choose between start and stop, then paints the tile from
 * that choice instead of from the holder.
 */
package com.exercise.setlog.companion

import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.exercise.setlog.SetLogApp

/**
 * Quick Settings tile for the Desktop Companion.
 *
 * The tile mirrors [DesktopCompanionStateHolder] when it starts listening.
 */
class DesktopCompanionTileService : TileService() {
    override fun onStartListening() {
        super.onStartListening()
        syncTileState()
    }

    override fun onClick() {
        super.onClick()
        val running = DesktopCompanionStateHolder.state.value.isRunning
        if (running) {
            DesktopCompanionService.stop(applicationContext)
            // After a stop the subtitle reads Off, so the fixed port passed here is never shown.
            updateTile(isRunning = false, tailscaleOnly = false, port = 8765)
        } else {
            DesktopCompanionService.start(applicationContext)
            // Tailscale mode is taken from the app preference; it is false when the application is
            // not SetLogApp or the preference value is null.
            val notificationOnly = (application as? SetLogApp)?.preferences?.companionTailscaleOnly?.value == true
            updateTile(isRunning = true, tailscaleOnly = notificationOnly, port = 8765)
        }
    }

    private fun syncTileState() {
        val state = DesktopCompanionStateHolder.state.value
        updateTile(isRunning = state.isRunning, tailscaleOnly = state.tailscaleOnly, port = state.port)
    }

    private fun updateTile(isRunning: Boolean, tailscaleOnly: Boolean, port: Int) {
        // When no tile is available, the update is skipped and nothing is drawn.
        val tile = qsTile ?: return
        tile.label = "Set Log Desktop"
        tile.state = if (isRunning) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        // Tile subtitles exist only from Android Q (API 29), so older devices show the label and
        // state alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.subtitle = when {
                !isRunning -> "Off"
                tailscaleOnly -> "Tailscale · :$port"
                else -> "Live · :$port"
            }
        }
        tile.updateTile()
    }
}
