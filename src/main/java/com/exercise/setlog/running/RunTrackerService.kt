package com.exercise.setlog.running

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.exercise.setlog.R
import com.exercise.setlog.data.model.RoutePoint
import com.exercise.setlog.domain.RunMetricsEngine
import com.exercise.setlog.location.LocationInferenceHelper
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Foreground location service of an outdoor run. The caller has already put
 * [RunTrackerStateHolder] into RUNNING (markStarting); while running, each GPS fix becomes a
 * [RoutePoint] and the totals, elevation and splits are recomputed with [RunMetricsEngine] and
 * published. Paused runs keep listening (for the accuracy readout) but add no points.
 */
class RunTrackerService : Service() {
    private var locationManager: LocationManager? = null
    private val listener = LocationListener { onFix(it) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Outdoor run", NotificationManager.IMPORTANCE_LOW)
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val s = RunTrackerStateHolder.state.value
        when (intent?.action) {
            ACTION_PAUSE -> if (s.phase == RunTrackingPhase.RUNNING) RunTrackerStateHolder.update(s.copy(phase = RunTrackingPhase.PAUSED))
            ACTION_RESUME -> if (s.phase == RunTrackingPhase.PAUSED) RunTrackerStateHolder.update(s.copy(phase = RunTrackingPhase.RUNNING))
        }
        // From API 34 a location-type foreground service needs a location permission, so a run
        // without one starts as special use and keeps its clock.
        val located = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            buildNotification(RunTrackerStateHolder.state.value),
            when {
                Build.VERSION.SDK_INT >= 34 && !located -> ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                Build.VERSION.SDK_INT >= 29 -> ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                else -> 0
            }
        )
        if (RunTrackerStateHolder.state.value.phase == RunTrackingPhase.IDLE) {
            stopSelf()
        } else if (locationManager == null) {
            // Without the location permission the run keeps its clock but gets no route.
            val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            runCatching {
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0f, listener, Looper.getMainLooper())
                locationManager = manager
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        locationManager?.removeUpdates(listener)
        locationManager = null
        super.onDestroy()
    }

    private fun onFix(location: Location) {
        val s = RunTrackerStateHolder.state.value
        val accuracy = if (location.hasAccuracy()) location.accuracy else null
        if (s.phase != RunTrackingPhase.RUNNING || (accuracy != null && accuracy > MAX_ACCURACY_METERS)) {
            if (s.phase != RunTrackingPhase.IDLE) RunTrackerStateHolder.update(s.copy(gpsAccuracyMeters = accuracy))
            return
        }
        val points = s.points + RoutePoint(
            lat = location.latitude,
            lon = location.longitude,
            altitudeMeters = if (location.hasAltitude()) location.altitude else null,
            timestampMs = location.time,
            speedMps = if (location.hasSpeed()) location.speed else null
        )
        val summary = RunMetricsEngine.computeFromRoute(points, s.movingDurationSeconds)
        val next = s.copy(
            points = points,
            distanceMiles = summary.distanceMiles,
            movingDurationSeconds = summary.movingDurationSeconds,
            elevationGainFeet = summary.elevationGainFeet,
            elevationLossFeet = summary.elevationLossFeet,
            splits = summary.splits,
            currentPaceSecondsPerMile = recentPace(points),
            gpsAccuracyMeters = accuracy
        )
        RunTrackerStateHolder.update(next)
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, buildNotification(next))
    }

    /** Pace over the last [PACE_WINDOW_MS] of the route; null while it covers under 20 m. */
    private fun recentPace(points: List<RoutePoint>): Int? {
        val lastMs = points.last().timestampMs
        val window = points.filter { it.timestampMs >= lastMs - PACE_WINDOW_MS }
        val meters = window.zipWithNext { a, b -> LocationInferenceHelper.haversineMeters(a.lat, a.lon, b.lat, b.lon).toDouble() }.sum()
        if (meters < 20.0) return null
        val seconds = (lastMs - window.first().timestampMs) / 1_000.0
        return (seconds / (meters / METERS_PER_MILE)).roundToInt()
    }

    private fun buildNotification(s: RunTrackerSnapshot): Notification {
        val open = Intent().setClassName(this, MAIN_ACTIVITY)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(EXTRA_OPEN_OUTDOOR_RUN, true)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_timer_notification)
            .setContentTitle(if (s.phase == RunTrackingPhase.PAUSED) "Run paused" else "Outdoor run")
            .setContentText(
                "%.2f mi · %s".format(Locale.US, s.distanceMiles, RunMetricsEngine.formatDuration(s.movingDurationSeconds))
            )
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setContentIntent(
                PendingIntent.getActivity(this, 1, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            )
            .build()
    }

    companion object {
        const val EXTRA_OPEN_OUTDOOR_RUN = "open_outdoor_run"
        const val NOTIFICATION_ID = 4102
        private const val CHANNEL_ID = "run_tracker"
        private const val MAIN_ACTIVITY = "com.exercise.setlog.MainActivity"
        private const val ACTION_START = "com.exercise.setlog.running.START"
        private const val ACTION_PAUSE = "com.exercise.setlog.running.PAUSE"
        private const val ACTION_RESUME = "com.exercise.setlog.running.RESUME"
        // Fixes worse than this are left out of the route, the bound the caller uses for its seed.
        private const val MAX_ACCURACY_METERS = 25f
        private const val PACE_WINDOW_MS = 30_000L
        private const val METERS_PER_MILE = 1609.344

        fun start(context: Context) = send(context, ACTION_START)
        fun pause(context: Context) = send(context, ACTION_PAUSE)
        fun resume(context: Context) = send(context, ACTION_RESUME)

        fun stop(context: Context) {
            RunTrackerStateHolder.reset()
            context.stopService(Intent(context, RunTrackerService::class.java))
        }

        private fun send(context: Context, action: String) {
            ContextCompat.startForegroundService(context, Intent(context, RunTrackerService::class.java).setAction(action))
        }
    }
}
