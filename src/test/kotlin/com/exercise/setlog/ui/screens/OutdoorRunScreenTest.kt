/*
 * Drives OutdoorRunScreen in a bare ComponentActivity against a real SetLogViewModel and checks
 * both ways a run can begin. The first test presses Start Run and reads the tracker phase from the
 * view model. The second switches to the treadmill, opens TreadmillStatsSheet next to the screen
 * through a state flag, and follows the saved run through finishing the workout.
 * RunTrackerStateHolder, the tracker service, GPS warm-up and the rest timer all outlive a single
 * test, so tearDown stops or clears each of them before the database is reset.
 */
package com.exercise.setlog.ui.screens

import android.Manifest
import com.exercise.setlog.running.RunTrackerStateHolder
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.exercise.setlog.SetLogApp
import com.exercise.setlog.location.GpsWarmupManager
import com.exercise.setlog.running.RunTrackerService
import com.exercise.setlog.running.RunTrackingPhase
import com.exercise.setlog.testing.awaitOnMainLooper
import com.exercise.setlog.testing.awaitSeedingThenResetDatabase
import com.exercise.setlog.timer.RestTimerStateHolder
import com.exercise.setlog.ui.viewmodel.SetLogViewModel
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OutdoorRunScreenTest {
    private val app: SetLogApp = ApplicationProvider.getApplicationContext()
    private val compose = createComposeRule()

    // createComposeRule hosts the content in a bare ComponentActivity, which the manifest does not declare.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addOrUpdateActivity(
                ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName }
            )
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }).around(compose)

    /**
     * Lazy, so the view model is first built inside setContent, after the rules have run; tearDown
     * then works on that same instance.
     */
    private val vm by lazy { SetLogViewModel(app) }

    @After
    fun tearDown() {
        RunTrackerService.stop(app)
        RunTrackerStateHolder.reset() // the holder is static; the next test starts idle
        GpsWarmupManager.stopWarmup()
        // Cancels the view model's coroutines before the database is reset, so none of them keeps
        // running across the reset.
        vm.viewModelScope.cancel()
        RestTimerStateHolder.clear()
        awaitSeedingThenResetDatabase()
    }

    @Test
    fun startControlStartsTheRunAndGivesWayToPause() {
        var permissionAsked = false
        compose.setContent {
            OutdoorRunScreen(vm, onBack = {}, onRunSaved = {}, onSwitchToTreadmill = {},
                onRequestLocationPermission = { permissionAsked = true })
        }
        compose.onNodeWithText("Treadmill").assertExists()
        compose.onNodeWithText("Start Run").performClick()
        assertEquals(RunTrackingPhase.RUNNING, vm.runTrackerSnapshot.value.phase)
        compose.onNodeWithText("Pause Run").assertExists()
        // A run in progress offers no switch to the treadmill; permission was there, so never asked.
        compose.onNodeWithText("Treadmill").assertDoesNotExist()
        assertEquals(false, permissionAsked)
    }

    /**
     * Waits through awaitOnMainLooper until done holds; the label names what was awaited.
     */
    private fun awaitUntil(what: String, done: () -> Boolean) = awaitOnMainLooper(what, done)

    @Test
    fun treadmillRunEnteredWithDistanceAndTimeIsSavedWithItsPace() {
        var inSession = false
        // This is Compose state rather than a plain var, so setting it to true after setContent
        // recomposes the content and shows the sheet.
        var statsOpen by mutableStateOf(false)
        compose.setContent {
            // Wired as OutdoorRunDestination and the active workout's treadmill stats do.
            OutdoorRunScreen(vm, onBack = {}, onRunSaved = {}, onRequestLocationPermission = {},
                onSwitchToTreadmill = { vm.startTreadmillRunSession { inSession = true } })
            if (statsOpen) TreadmillStatsSheet(null, null, onDismiss = { statsOpen = false },
                onSave = { d, s, incline, hr, peak, kcal -> vm.logRichTreadmillRun(d, s, incline, hr, peak, kcal) })
        }
        compose.onNodeWithText("Treadmill").performClick()
        awaitUntil("the treadmill session") { inSession && vm.activeSessionEntity.value != null && vm.activeInput.value?.exercise?.name == "Run" }
        statsOpen = true
        compose.onNodeWithText("Distance (mi)").performTextInput("3")
        compose.onNodeWithText("Duration").performTextInput("30:00")
        // 3 mi in 30:00 is 1800 s / 3 = 600 s per mile, which is shown as 10:00 /mi.
        compose.onNodeWithText("Pace: 10:00 /mi").assertExists()
        compose.onNodeWithText("Log Run").performScrollTo().performClick()

        awaitUntil("the treadmill run") { vm.runRecords.value.size == 1 }
        val run = vm.runRecords.value.single()
        assertFalse(run.isOutdoor)
        // The session is still active after the run is logged, so its id is read here to check the
        // link both before and after finishing.
        val sessionId = vm.activeSessionEntity.value!!.id
        assertEquals(sessionId, run.sessionId)
        // A duration of 30:00 is stored as 1800 moving seconds next to the 3.0 miles.
        assertEquals(3.0 to 1800, run.distanceMiles to run.movingDurationSeconds)

        // Finishing rewrites the session row; the run stays linked and the feed shows one row.
        var finished = false
        vm.finishActiveWorkout { finished = true }
        awaitUntil("the finished workout") { finished && vm.homeFeedSnapshot.value.rows.isNotEmpty() }
        assertEquals(sessionId, vm.runRecords.value.single().sessionId)
        assertEquals(1, vm.homeFeedSnapshot.value.rows.size)
    }
}
