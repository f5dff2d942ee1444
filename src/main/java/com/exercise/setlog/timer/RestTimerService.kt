package com.exercise.setlog.timer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.exercise.setlog.R
import com.exercise.setlog.data.prefs.AppPreferences

/**
 * Foreground service that runs the workout's rest and set timers. The statics send it one action
 * each; it applies the action to the snapshot in [RestTimerStateHolder], ticks every second while
 * a workout is open, keeps the ongoing notification current, chimes when a rest runs out and, if
 * the overdue nudge is on, chimes again for each full minute the rest stays overdue.
 */
class RestTimerService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var chimePlayer: ChimePlayer
    private var chimedRestEndMs: Long? = null
    private var nudgedOverdueMinutes = 0
    private val tick = object : Runnable {
        override fun run() {
            onTick()
            handler.postDelayed(this, 1_000L)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        chimePlayer = ChimePlayer(this)
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Rest timer", NotificationManager.IMPORTANCE_LOW)
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val current = RestTimerStateHolder.state.value
        val next = intent?.let { applyAction(current, it, System.currentTimeMillis()) } ?: current
        RestTimerStateHolder.update(next)
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            buildNotification(next),
            if (Build.VERSION.SDK_INT >= 34) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
        )
        if (next.phase == TimerPhase.STOPPED) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        } else {
            handler.removeCallbacks(tick)
            tick.run()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        super.onDestroy()
    }

    private fun applyAction(s: RestTimerSnapshot, intent: Intent, now: Long): RestTimerSnapshot {
        val sessionId = intent.getStringExtra(EXTRA_SESSION)
        val locationName = intent.getStringExtra(EXTRA_LOCATION).orEmpty()
        return when (intent.action) {
            // Reopening the session that already runs keeps its rest or set going.
            ACTION_START_WORKOUT ->
                if (s.phase != TimerPhase.STOPPED && s.sessionId == sessionId) s.copy(locationName = locationName)
                else RestTimerSnapshot(phase = TimerPhase.IDLE, sessionId = sessionId, locationName = locationName)
            ACTION_START_REST -> {
                val seconds = intent.getIntExtra(EXTRA_SECONDS, s.restTargetSeconds)
                s.copy(
                    phase = TimerPhase.RESTING, sessionId = sessionId, locationName = locationName,
                    restTargetSeconds = seconds, remainingSeconds = seconds, overdueSeconds = 0,
                    elapsedSetSeconds = 0, restStartedWallMs = now, restEndedWallMs = null, setStartedWallMs = null
                )
            }
            ACTION_START_SET -> s.copy(
                phase = TimerPhase.IN_SET, sessionId = sessionId ?: s.sessionId,
                locationName = intent.getStringExtra(EXTRA_LOCATION) ?: s.locationName,
                restTargetSeconds = if (intent.hasExtra(EXTRA_SECONDS)) intent.getIntExtra(EXTRA_SECONDS, 0) else s.restTargetSeconds,
                remainingSeconds = 0, overdueSeconds = 0, elapsedSetSeconds = 0,
                restStartedWallMs = null, restEndedWallMs = null, setStartedWallMs = now
            )
            ACTION_SKIP_REST ->
                if (s.phase == TimerPhase.STOPPED) s
                else s.copy(
                    phase = TimerPhase.IDLE, remainingSeconds = 0, overdueSeconds = 0, elapsedSetSeconds = 0,
                    restStartedWallMs = null, restEndedWallMs = null, setStartedWallMs = null
                )
            ACTION_ADJUST_REST ->
                if (s.phase != TimerPhase.RESTING) s
                else advance(s.copy(restTargetSeconds = (s.restTargetSeconds + intent.getIntExtra(EXTRA_SECONDS, 0)).coerceAtLeast(0)), now)
            else -> s
        }
    }

    /** Brings the counters of a snapshot up to [now]. */
    private fun advance(s: RestTimerSnapshot, now: Long): RestTimerSnapshot = when (s.phase) {
        TimerPhase.RESTING -> {
            val endMs = (s.restStartedWallMs ?: now) + s.restTargetSeconds * 1_000L
            if (now < endMs) {
                s.copy(remainingSeconds = ((endMs - now + 999L) / 1_000L).toInt(), overdueSeconds = 0, restEndedWallMs = null)
            } else {
                s.copy(remainingSeconds = 0, overdueSeconds = ((now - endMs) / 1_000L).toInt(), restEndedWallMs = endMs)
            }
        }
        TimerPhase.IN_SET -> s.copy(elapsedSetSeconds = ((now - (s.setStartedWallMs ?: now)) / 1_000L).toInt())
        else -> s
    }

    private fun onTick() {
        val s = RestTimerStateHolder.state.value
        if (s.phase == TimerPhase.STOPPED) return
        val next = advance(s, System.currentTimeMillis())
        if (next != s) RestTimerStateHolder.update(next)
        val endMs = next.restEndedWallMs
        if (next.phase == TimerPhase.RESTING && endMs != null) {
            if (chimedRestEndMs != endMs) {
                chimedRestEndMs = endMs
                nudgedOverdueMinutes = 0
                chimePlayer.playRestCompleteChime(vibrate = true)
            } else if (next.overdueSeconds / 60 > nudgedOverdueMinutes) {
                nudgedOverdueMinutes = next.overdueSeconds / 60
                if (AppPreferences(this).timerPrefs.value.overdueNudgeEnabled) {
                    chimePlayer.playRestCompleteChime(vibrate = true)
                }
            }
        }
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, buildNotification(next))
    }

    private fun buildNotification(s: RestTimerSnapshot): Notification {
        val title = when (s.phase) {
            TimerPhase.RESTING ->
                if (s.isOverdue) "Rest complete +${TimerFormatter.formatClock(s.overdueSeconds)}"
                else "Resting ${TimerFormatter.formatClock(s.remainingSeconds)}"
            TimerPhase.IN_SET -> "In Set · ${TimerFormatter.formatClock(s.elapsedSetSeconds)}"
            else -> "Workout in progress"
        }
        val text = s.template?.let { "${it.exerciseName} · ${it.shortLabel()}" } ?: s.locationName
        val open = Intent().setClassName(this, MAIN_ACTIVITY)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        s.sessionId?.let { open.putExtra(EXTRA_SESSION_ID, it) }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_timer_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_STOPWATCH)
            .setContentIntent(
                PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            )
            .build()
    }

    companion object {
        const val EXTRA_SESSION_ID = "extra_session_id"
        const val NOTIFICATION_ID = 4101
        private const val CHANNEL_ID = "rest_timer"
        private const val MAIN_ACTIVITY = "com.exercise.setlog.MainActivity"
        private const val ACTION_START_WORKOUT = "com.exercise.setlog.timer.START_WORKOUT"
        private const val ACTION_START_REST = "com.exercise.setlog.timer.START_REST"
        private const val ACTION_START_SET = "com.exercise.setlog.timer.START_SET"
        private const val ACTION_SKIP_REST = "com.exercise.setlog.timer.SKIP_REST"
        private const val ACTION_ADJUST_REST = "com.exercise.setlog.timer.ADJUST_REST"
        private const val EXTRA_SESSION = "session_id"
        private const val EXTRA_LOCATION = "location_name"
        private const val EXTRA_SECONDS = "seconds"

        fun startWorkout(context: Context, sessionId: String, locationName: String) =
            send(context, ACTION_START_WORKOUT) { putExtra(EXTRA_SESSION, sessionId).putExtra(EXTRA_LOCATION, locationName) }

        fun stopWorkout(context: Context) {
            RestTimerStateHolder.clear()
            context.stopService(Intent(context, RestTimerService::class.java))
        }

        fun startRest(context: Context, sessionId: String, locationName: String, durationSeconds: Int) =
            send(context, ACTION_START_REST) {
                putExtra(EXTRA_SESSION, sessionId).putExtra(EXTRA_LOCATION, locationName).putExtra(EXTRA_SECONDS, durationSeconds)
            }

        fun skipRest(context: Context) = send(context, ACTION_SKIP_REST) {}

        fun startSet(context: Context, sessionId: String?, locationName: String?, targetRestSeconds: Int?) =
            send(context, ACTION_START_SET) {
                putExtra(EXTRA_SESSION, sessionId).putExtra(EXTRA_LOCATION, locationName)
                targetRestSeconds?.let { putExtra(EXTRA_SECONDS, it) }
            }

        fun adjustRest(context: Context, deltaSeconds: Int) =
            send(context, ACTION_ADJUST_REST) { putExtra(EXTRA_SECONDS, deltaSeconds) }

        private fun send(context: Context, action: String, extras: Intent.() -> Unit) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, RestTimerService::class.java).setAction(action).apply(extras)
            )
        }
    }
}
