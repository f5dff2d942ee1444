/*
 * Drives RestTimerService the way the system would under Robolectric. Each static helper
 * (startRest, adjustRest, startWorkout, skipRest) only records a start intent, and deliver() hands
 * that intent to one service instance kept for the whole test. The checks then read the shared
 * RestTimerStateHolder snapshot, the notification posted under NOTIFICATION_ID, and Robolectric's
 * records of played tones and audio focus. The state holder is shared rather than per test, so
 * each test either sets it through the helpers or seeds it directly.
 */
package com.exercise.setlog.timer

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class RestTimerServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Asks for the workout to stop after every test, since the timer state lives in a shared
     * holder.
     */
    @After
    fun stopTimer() = RestTimerService.stopWorkout(app)

    /**
     * Null until the first deliver(); later calls in the same test reuse it, so every intent
     * reaches the one service, as on a device.
     */
    private var service: ServiceController<RestTimerService>? = null

    /** Hands the intent the statics sent to the (one) service, as the system would. */
    private fun deliver(): RestTimerService {
        val intent = shadowOf(app).nextStartedService
        // A fresh service gets onCreate and start id 1; a running one only gets another
        // onStartCommand, with start id 2.
        service = service?.withIntent(intent)?.startCommand(0, 2)
            ?: Robolectric.buildService(RestTimerService::class.java, intent).create().startCommand(0, 1)
        return service!!.get()
    }

    private fun notification(): Notification =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .getNotification(RestTimerService.NOTIFICATION_ID)

    @Test
    fun startRestPostsTheOngoingRestNotification() {
        RestTimerService.startRest(app, "session-1", "Home Gym", 90)
        val service = deliver()

        val snapshot = RestTimerStateHolder.state.value
        assertEquals(TimerPhase.RESTING, snapshot.phase)
        assertEquals("session-1", snapshot.sessionId)
        assertEquals(90, snapshot.remainingSeconds)
        assertEquals(RestTimerService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        val posted = notification()
        assertTrue(posted.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // 90 s is shown as m:ss, 1:30.
        assertEquals("Resting 1:30", posted.extras.getString(Notification.EXTRA_TITLE))
        val open = shadowOf(posted.contentIntent).savedIntent
        assertEquals("com.exercise.setlog.MainActivity", open.component?.className)
        assertEquals("session-1", open.getStringExtra("extra_session_id"))
    }

    @Test
    fun restThatRanOutIsOverdueAndChimes() {
        val startedMs = System.currentTimeMillis() - 100_000L
        RestTimerStateHolder.update(
            RestTimerSnapshot(phase = TimerPhase.RESTING, sessionId = "s", restTargetSeconds = 120, restStartedWallMs = startedMs)
        )
        // 120 s - 30 s = 90 s: the rest ran out 10 s ago.
        RestTimerService.adjustRest(app, -30)
        deliver()

        val snapshot = RestTimerStateHolder.state.value
        assertTrue(snapshot.isOverdue)
        // The end is the start plus the adjusted target: 120 − 30 = 90 s, so startedMs + 90 000.
        assertEquals(startedMs + 90_000L, snapshot.restEndedWallMs)
        // Overdue by about 10 s, so the title begins "Rest complete +0:1", which matches 0:10
        // through 0:19 however long the test takes.
        assertTrue(notification().extras.getString(Notification.EXTRA_TITLE)!!.startsWith("Rest complete +0:1"))
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
        val focus = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).lastAudioFocusRequest
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, focus.durationHint)
    }

    @Test
    fun reopeningTheSameWorkoutKeepsTheRestAndSkipEndsIt() {
        RestTimerService.startRest(app, "session-1", "Home Gym", 60)
        deliver()
        RestTimerService.startWorkout(app, "session-1", "Home Gym")
        deliver()
        // startWorkout for the session that is already resting leaves the rest running.
        assertEquals(TimerPhase.RESTING, RestTimerStateHolder.state.value.phase)

        RestTimerService.skipRest(app)
        deliver()
        val snapshot = RestTimerStateHolder.state.value
        assertEquals(TimerPhase.IDLE, snapshot.phase)
        assertEquals("session-1", snapshot.sessionId)
        assertEquals("Workout in progress", notification().extras.getString(Notification.EXTRA_TITLE))
    }
}
