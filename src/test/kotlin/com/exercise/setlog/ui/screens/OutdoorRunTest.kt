/*
 * Runs an outdoor run end to end without a UI. The view model sends start, pause and resume
 * intents, deliver() hands each one to a single RunTrackerService built with Robolectric, and
 * fix() feeds GPS fixes through the shadow LocationManager. Fixes are fed between the commands, so
 * the test decides which fixes fall in running phases and which fall in paused ones. The saved
 * record is then read back from the repository, and its distance, splits and route are checked.
 */
package com.exercise.setlog.ui.screens

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.exercise.setlog.SetLogApp
import com.exercise.setlog.domain.RunMetricsEngine
import com.exercise.setlog.location.GpsWarmupManager
import com.exercise.setlog.running.RunTrackerService
import com.exercise.setlog.running.RunTrackerStateHolder
import com.exercise.setlog.running.RunTrackingPhase
import com.exercise.setlog.testing.awaitOnMainLooper
import com.exercise.setlog.testing.awaitSeedingThenResetDatabase
import com.exercise.setlog.ui.viewmodel.SetLogViewModel
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class OutdoorRunTest {
    private val app: SetLogApp = ApplicationProvider.getApplicationContext()
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val vm by lazy { SetLogViewModel(app) }
    /**
     * Wall-clock base for the fix times; each fix adds 8 s to this base.
     */
    private val t0 = System.currentTimeMillis()
    /**
     * Null until the first deliver(); later intents go to the same controller, so one service
     * instance receives every command.
     */
    private var service: ServiceController<RunTrackerService>? = null

    @Before
    fun enableGps() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    @After
    fun tearDown() {
        RunTrackerService.stop(app)
        RunTrackerStateHolder.reset() // the holder is static; the next test starts idle
        GpsWarmupManager.stopWarmup()
        vm.viewModelScope.cancel()
        awaitSeedingThenResetDatabase()
    }

    /** Hands the intent the view model sent to the (one) tracker service, as the system would. */
    private fun deliver() {
        val intent = shadowOf(app).nextStartedService
        // The first command builds and creates the service with startId 1; every later command
        // reuses that service with startId 2.
        service = service?.withIntent(intent)?.startCommand(0, 2)
            ?: Robolectric.buildService(RunTrackerService::class.java, intent).create().startCommand(0, 1)
    }

    /** A fix [i] steps north: 0.0002° of latitude (22.2 m) every 8 s. */
    private fun fix(i: Int) {
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 40.0 + i * 0.0002
            longitude = -75.0
            altitude = 50.0
            accuracy = 5f
            time = t0 + i * 8_000L
            // The elapsed-realtime clock starts at zero for fix 0 and advances 8 s per step,
            // matching the wall-clock time.
            elapsedRealtimeNanos = i * 8_000_000_000L
        })
        // Idles the main looper so that the location listener handles this fix before the next one
        // is posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun awaitUntil(what: String, done: () -> Boolean) = awaitOnMainLooper(what, done)

    @Test
    fun trackedRunIsSavedWithDistanceAndSplits() {
        vm.startOutdoorRun()
        deliver()
        // Fixes 0 to 80 give 81 route points while the run is running.
        for (i in 0..80) fix(i)
        vm.pauseOutdoorRun()
        deliver()
        assertEquals(RunTrackingPhase.PAUSED, vm.runTrackerSnapshot.value.phase)
        // Fixes while paused add no distance; after resuming the route goes on from 90.
        for (i in 81..89) fix(i)
        vm.resumeOutdoorRun()
        deliver()
        for (i in 90..170) fix(i)
        vm.pauseOutdoorRun()
        deliver()

        var savedId: String? = null
        vm.finishAndSaveOutdoorRun { savedId = it }
        // The phase is already idle when finish returns, before the save callback arrives.
        assertEquals(RunTrackingPhase.IDLE, vm.runTrackerSnapshot.value.phase)
        awaitUntil("the saved run") { savedId != null }
        val run = runBlocking { app.repository.getRunRecordById(savedId!!) }!!

        // 81 + 81 fixes, none of the paused ones; 170 steps of 22.24 m (the gap 80 -> 90 counts): 2.35 mi.
        assertTrue(run.isOutdoor)
        assertEquals("Outdoor Run", run.title)
        // 170 × 22.24 m ≈ 3781 m, and 3781 / 1609.34 ≈ 2.35; the 0.02 tolerance absorbs rounding
        // of the step length.
        assertEquals(2.35, run.distanceMiles, 0.02)
        // The 2.35 mi run gives three splits, numbered from 1.
        assertEquals(listOf(1, 2, 3), RunMetricsEngine.decodeSplits(run.splitsJson).map { it.splitIndex })
        assertEquals(162, RunMetricsEngine.decodeRoute(run.routePointsJson).size)
    }
}
