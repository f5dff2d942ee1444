package com.exercise.setlog.running

import android.Manifest
import com.exercise.setlog.running.RunTrackerStateHolder
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class RunTrackerServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val t0 = System.currentTimeMillis()

    @Before
    fun enableGps() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    @After
    fun stopRun() {
        RunTrackerService.stop(app)
        RunTrackerStateHolder.reset() // the holder is static; the next test starts idle
    }

    private var service: ServiceController<RunTrackerService>? = null

    /** Hands the intent the statics sent to the (one) service, as the system would. */
    private fun deliver() {
        val intent = shadowOf(app).nextStartedService
        service = service?.withIntent(intent)?.startCommand(0, 2)
            ?: Robolectric.buildService(RunTrackerService::class.java, intent).create().startCommand(0, 1)
    }

    /** A fix [i] steps north of the start: 0.0002° of latitude (22.2 m) every 8 s. */
    private fun fix(i: Int, accuracy: Float = 5f) {
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 40.0 + i * 0.0002
            longitude = -75.0
            altitude = 50.0
            this.accuracy = accuracy
            time = t0 + i * 8_000L
            elapsedRealtimeNanos = i * 8_000_000_000L
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun gpsFixesAccumulateDistanceAndSplits() {
        RunTrackerStateHolder.markStarting()
        RunTrackerService.start(app)
        deliver()
        for (i in 0..160) fix(i)

        // 160 steps of 22.24 m = 3559 m = 2.21 mi in 1280 s: two whole miles and a part.
        val s = RunTrackerStateHolder.state.value
        assertEquals(161, s.points.size)
        assertEquals(2.21, s.distanceMiles, 0.01)
        assertEquals(1280, s.movingDurationSeconds)
        assertEquals(listOf(1, 2, 3), s.splits.map { it.splitIndex })
        assertEquals(579.0, s.currentPaceSecondsPerMile!!.toDouble(), 2.0)
        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .getNotification(RunTrackerService.NOTIFICATION_ID)
        assertNotNull(posted)
        assertTrue(shadowOf(posted.contentIntent).savedIntent.getBooleanExtra("open_outdoor_run", false))
    }

    @Test
    fun aRunWithoutLocationPermissionStillStartsInTheForeground() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        RunTrackerStateHolder.markStarting()
        RunTrackerService.start(app)
        deliver()
        // A location-type foreground service without the permission throws from API 34.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, service!!.get().foregroundServiceType)
    }

    @Test
    fun pausedRunAndInaccurateFixesAddNoPoints() {
        RunTrackerStateHolder.markStarting()
        RunTrackerService.start(app)
        deliver()
        fix(0)
        fix(1)
        fix(2, accuracy = 40f)
        RunTrackerService.pause(app)
        deliver()
        fix(3)
        assertEquals(RunTrackingPhase.PAUSED, RunTrackerStateHolder.state.value.phase)
        RunTrackerService.resume(app)
        deliver()
        fix(4)

        val s = RunTrackerStateHolder.state.value
        assertEquals(RunTrackingPhase.RUNNING, s.phase)
        assertEquals(listOf(t0, t0 + 8_000L, t0 + 32_000L), s.points.map { it.timestampMs })
        assertEquals(5f, s.gpsAccuracyMeters)
    }
}
