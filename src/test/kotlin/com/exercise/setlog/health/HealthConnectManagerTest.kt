/*
 * Exercises HealthConnectManager against the Health Connect client under Robolectric. It covers
 * exporting a run, importing it back and deleting it, merging distance and heart-rate records that
 * overlap the run's window, and falling back when Health Connect is absent. HealthConnectStandIn
 * is installed before each test and removed after it; the last test removes it early to reach the
 * unavailable path. The run helper's stored distance, 3.1 mi, differs from its route length, 2.07
 * mi, so an assertion can tell which source an import used.
 */
package com.exercise.setlog.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Length
import androidx.test.core.app.ApplicationProvider
import com.exercise.setlog.data.model.RoutePoint
import com.exercise.setlog.data.model.RunRecordEntity
import com.exercise.setlog.domain.RunMetricsEngine
import com.exercise.setlog.stubs.HealthConnectStandIn
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthConnectManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Two hours back, so the 30-minute run ends an hour and a half before the test starts.
     */
    private val startedAt = System.currentTimeMillis() - 2 * 3_600_000L

    @Before
    fun install() = HealthConnectStandIn.install()

    @After
    fun uninstall() = HealthConnectStandIn.uninstall()

    /** 30 minutes north along a meridian: 61 points, 55.6 m apart (2.07 mi). */
    private fun run() = RunRecordEntity(
        title = "Morning Run",
        startedAt = startedAt,
        finishedAt = startedAt + 1_800_000L,
        movingDurationSeconds = 1800,
        distanceMiles = 3.1,
        calories = 300,
        routePointsJson = RunMetricsEngine.encodeRoute(
            (0..60).map { RoutePoint(lat = 40.0 + it * 0.0005, lon = -75.0, timestampMs = startedAt + it * 30_000L) }
        )
    )

    @Test
    fun exportedRunIsImportedOnceAndDeleteRemovesIt() = runBlocking {
        val record = run()
        // exportRun returns the new record's id, or null when Health Connect is unavailable, as
        // the last test shows.
        val id = HealthConnectManager.exportRun(context, record)
        assertNotNull(id)

        val imported = HealthConnectManager.importRecentRuns(context)
        // The imported run carries the id returned by export, which is the link deleteRun needs
        // later.
        assertEquals(listOf(id), imported.map { it.healthConnectId })
        with(imported.single()) {
            // Expected outdoor because the exported run carries a route.
            assertTrue(isOutdoor)
            assertEquals("Morning Run", title)
            // The exported distance record (3.1 mi) wins over the route's 2.07 mi.
            assertEquals(3.1, distanceMiles, 0.0)
            assertEquals(61, routePoints.size)
            assertEquals(300, calories)
            // No heart-rate records are written in this test, so the average stays null.
            assertNull(avgHeartRateBpm)
        }

        // Deletion is addressed through healthConnectRecordId, so the id from export is copied
        // onto the record first.
        assertTrue(HealthConnectManager.deleteRun(context, record.copy(healthConnectRecordId = id)))
        assertEquals(0, HealthConnectManager.importRecentRuns(context).size)
    }

    @Test
    fun importedDistanceIsTheSessionsShareCountedOnce() = runBlocking {
        // Exporting 0.0 mi leaves the distance to come from the two records inserted below.
        HealthConnectManager.exportRun(context, run().copy(distanceMiles = 0.0))
        // A 60-minute 10 km phone record is half inside the 30-minute run; a watch record within it
        // adds nothing. 5000 m is 3.11 mi.
        val at = Instant.ofEpochMilli(startedAt)
        HealthConnectClient.getOrCreate(context).insertRecords(listOf(
            DistanceRecord(at, null, at.plusSeconds(3600), null, Length.meters(10_000.0), Metadata.unknownRecordingMethod()),
            DistanceRecord(at.plusSeconds(900), null, at.plusSeconds(1800), null, Length.meters(3_000.0), Metadata.unknownRecordingMethod())
        ))
        // Only the first 1800 of the phone record's 3600 s overlap the run, so 10 000 × 1800 /
        // 3600 = 5000 m is counted. The watch record lies inside that same stretch and is not
        // added on top.
        assertEquals(3.11, HealthConnectManager.importRecentRuns(context).single().distanceMiles, 0.0)
    }

    @Test
    fun importedRunTakesHeartRateFromItsWindow() = runBlocking {
        val at = Instant.ofEpochMilli(startedAt + 600_000L)
        // The heart-rate record is written before the run is exported, yet import still matches it
        // by time, 10 to 12 minutes into the run.
        HealthConnectClient.getOrCreate(context).insertRecords(listOf(
            HeartRateRecord(
                startTime = at, startZoneOffset = null, endTime = at.plusSeconds(120), endZoneOffset = null,
                samples = listOf(120L, 130L, 141L).mapIndexed { i, bpm -> HeartRateRecord.Sample(at.plusSeconds(i * 60L), bpm) },
                metadata = Metadata.unknownRecordingMethod()
            )
        ))
        HealthConnectManager.exportRun(context, run())

        val imported = HealthConnectManager.importRecentRuns(context).single()
        // (120 + 130 + 141) / 3 = 130.33, expected as 130; the maximum is the 141 sample.
        assertEquals(130, imported.avgHeartRateBpm)
        assertEquals(141, imported.maxHeartRateBpm)
    }

    @Test
    fun withoutHealthConnectEveryCallFallsBack() = runBlocking {
        // With Health Connect removed, each call below is expected to return its fallback value.
        HealthConnectStandIn.uninstall()
        assertFalse(HealthConnectManager.isAvailable(context))
        assertNull(HealthConnectManager.exportRun(context, run()))
        assertEquals(0, HealthConnectManager.importRecentRuns(context).size)
        assertEquals(HealthConnectStatus(available = false, permissionsGranted = false), HealthConnectManager.getStatus(context))
    }
}
