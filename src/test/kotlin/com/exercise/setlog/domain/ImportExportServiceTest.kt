package com.exercise.setlog.domain

import androidx.test.core.app.ApplicationProvider
import com.exercise.setlog.data.db.SetLogDatabase
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.LocationEntity
import com.exercise.setlog.data.model.MachineSetting
import com.exercise.setlog.data.model.RoutineEntity
import com.exercise.setlog.data.model.RoutineItemEntity
import com.exercise.setlog.data.model.RoutineWithItems
import com.exercise.setlog.data.model.RunRecordEntity
import com.exercise.setlog.data.model.WorkoutSessionEntity
import com.exercise.setlog.data.repository.WorkoutRepository
import com.exercise.setlog.testing.resetDatabaseSingleton
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A plain Application: these tests start from an empty database, without SetLogApp's seeding.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ImportExportServiceTest {
    private val repo by lazy { WorkoutRepository(SetLogDatabase.getInstance(ApplicationProvider.getApplicationContext())) }
    private val service by lazy { ImportExportService(repo) }

    @After
    fun closeDatabase() = resetDatabaseSingleton()

    private suspend fun snapshot() = listOf(
        repo.getAllLocations(), repo.getAllExercises(), repo.getAllEquipmentProfiles(), repo.getAllSessions(),
        repo.getAllSessionExercises(), repo.getAllSets(), repo.getAllRoutines(), repo.getAllRoutineItems(), repo.getAllRunRecords(),
    )

    private suspend fun logWorkout(gym: LocationEntity, name: String, weight: Double): WorkoutSessionEntity {
        val exercise = repo.createOrGetExercise(name, ExerciseType.WEIGHTED)
        val session = repo.startSession(gym)
        val entry = repo.addOrSelectExerciseInSession(session.id, exercise.id)
        repo.logSet(session.id, entry.id, weight, 8, null, null, 90, null)
        repo.finishSession(session.id)
        return repo.getSessionWithDetails(session.id)!!.session
    }

    @Test
    fun jsonBackupRestoresTheSameData() = runBlocking {
        val gym = repo.saveLocation("Home Gym", 40.0, -75.0)
        val session = logWorkout(gym, "Cable Row", 50.0)
        val row = repo.getAllExercises().single()
        repo.saveEquipmentProfile(row.id, gym.id, "Tower", 2.0, settings = listOf(MachineSetting("Pin", "7")))
        val routine = RoutineEntity(name = "Pull Day")
        repo.restoreRoutineWithItems(RoutineWithItems(routine, listOf(RoutineItemEntity(routineId = routine.id, exerciseId = row.id, targetReps = 8))))
        repo.saveRunRecord(RunRecordEntity(sessionId = session.id, distanceMiles = 3.1, title = "Loop"))
        val goals = listOf(WeeklyGoal(type = WeeklyGoalType.LIFTS_PER_WEEK, label = "Lift", target = 3.0))
        val before = snapshot()

        val json = service.exportJsonBackup(goals)
        logWorkout(repo.saveLocation("Other Gym"), "Bench Press", 100.0)
        repo.deleteRoutine(routine)
        val restored = service.restoreJsonBackup(json)
        assertEquals(goals, restored.weeklyGoals)
        assertEquals(before, snapshot())
    }

    @Test
    fun mergeImportOfSetlogImportV1AddsOnce() = runBlocking {
        repo.createOrGetExercise("Bench Press", ExerciseType.WEIGHTED)
        val doc = """{"format": "setlog-import-v1",
            "gyms": [{"name": "Office Gym", "defaultCableMultiplier": 0.5}],
            "exerciseCues": [{"exercise": "Face Pulls", "pinnedCues": "Pull to forehead", "defaultRestSeconds": 60}],
            "equipmentProfiles": [{"exercise": "Face Pulls", "gym": "office gym", "weightMultiplier": 0.5, "settings": {"Pulley": "14"}}],
            "sessions": [{"date": "2024-05-14", "time": "17:30", "durationMinutes": 55, "gym": "Office Gym", "exercises": [
                {"name": "bench press", "sets": [{"weightLbs": 135, "reps": 8}, {"weightLbs": 135, "reps": 6, "note": "Lvl 9"}]},
                {"name": "Face Pulls", "settings": {"Attachment": "Rope"}, "sets": [{"weightLbs": 50, "reps": 12, "restSeconds": 60}]}]}],
            "runs": [{"date": "2024-05-15", "distanceMiles": 3.1, "durationSeconds": 1620}]}"""
        assertEquals(MergeImportSummary(1, 0, 3, 1, 0, 1), service.mergeJson(doc))
        assertEquals(MergeImportSummary(0, 1, 0, 0, 1, 0), service.mergeJson(doc))

        // Names are matched ignoring case; the unknown exercise is created once, with its cues.
        val (bench, faces) = repo.getAllExercises()
        assertEquals("Bench Press" to "Face Pulls", bench.name to faces.name)
        assertEquals("Pull to forehead" to 60, faces.pinnedCues to faces.defaultRestSeconds)
        val profile = repo.getAllEquipmentProfiles().single()
        assertEquals(listOf(MachineSetting("Pulley", "14"), MachineSetting("Attachment", "Rope")), profile.settings)
        val session = repo.exportAllSessionsWithDetails().single()
        assertEquals("Office Gym", session.session.locationNameSnapshot)
        assertEquals(55 * 60_000L, session.session.finishedAt!! - session.session.startedAt)
        // Sets are calibrated by the imported profile, as logging them would be.
        assertEquals(listOf(135.0, 135.0, 25.0), session.orderedExercises.flatMap { e -> e.orderedSets.map { it.effectiveWeightLbs } })
        assertEquals(0.5, repo.getAllLocations().single().defaultCableMultiplier, 0.0)
    }

    @Test
    fun mergeOfAFullBackupAddsOnlyWhatIsMissing() = runBlocking {
        val session = logWorkout(repo.saveLocation("Home Gym"), "Cable Row", 50.0)
        val run = RunRecordEntity(distanceMiles = 2.0).also { repo.saveRunRecord(it) }
        val json = service.exportJsonBackup(emptyList())
        val before = snapshot()
        repo.deleteSession(session)
        repo.deleteRunRecord(run)

        assertEquals(MergeImportSummary(1, 0, 1, 1, 0, 0), service.mergeJson(json))
        assertEquals(before, snapshot())
        assertEquals(MergeImportSummary(0, 1, 0, 0, 1, 0), service.mergeJson(json))
    }

    @Test
    fun gpxImportParsesATrackAndSkipsRunsAlreadyPresent() = runBlocking {
        fun point(lat: String, minute: Int, hr: Int) =
            """<trkpt lat="$lat" lon="-75.0"><ele>10</ele><time>2024-05-14T07:0$minute:00Z</time>""" +
                """<extensions><gpxtpx:TrackPointExtension><gpxtpx:hr>$hr</gpxtpx:hr></gpxtpx:TrackPointExtension></extensions></trkpt>"""
        val gpx = """<?xml version="1.0"?><gpx version="1.1" xmlns:gpxtpx="http://www.garmin.com/xmlschemas/TrackPointExtension/v1">
            <metadata><name>Export</name></metadata><trk><name>River Loop</name><trkseg>
            ${point("40.0000", 0, 140)}${point("40.0018", 1, 150)}${point("40.0036", 2, 145)}</trkseg></trk></gpx>"""
        val run = GpxParser.parse(gpx)!!
        assertEquals("River Loop" to "gpx_import", run.title to run.source)
        assertEquals(Instant.parse("2024-05-14T07:00:00Z").toEpochMilli(), run.startedAt)
        assertEquals(120_000L to 120, run.finishedAt - run.startedAt to run.movingDurationSeconds)
        assertEquals(0.25, run.distanceMiles, 0.0)
        assertEquals(145 to 150, run.avgHeartRateBpm to run.maxHeartRateBpm)
        assertNull(GpxParser.parse("""<gpx><trk><trkseg><trkpt lat="40" lon="-75"/></trkseg></trk></gpx>"""))

        // The repeat, an empty file and a broken one are skipped.
        assertEquals(1 to 3, service.importGpxRuns(listOf(gpx, gpx, "", "<gpx><trk>")))
        assertEquals(0 to 1, service.importGpxRuns(listOf(gpx)))
        assertEquals(listOf("River Loop"), repo.getAllRunRecords().map { it.title })
    }

    @Test
    fun plainTextImportCreatesUnknownNamesAndExportsTheSameLog() = runBlocking {
        repo.createOrGetExercise("Bench Press", ExerciseType.WEIGHTED)
        val today = LocalDate.now()
        val text = "${today.monthValue}/${today.dayOfMonth}\nGarage\nBench Press. 135lbs. 10x. 8x (slow).\nZercher Carry. 95lbs. 3x."
        assertEquals(PlainTextImportSummary(1, 2, 3), service.importParsedSessions(PlainTextLogCodec.parse(text)))
        assertEquals(listOf("Bench Press", "Zercher Carry"), repo.getAllExercises().map { it.name })
        assertEquals(listOf("Garage"), repo.getAllLocations().map { it.name })

        val old = today.minusDays(30)
        service.importParsedSessions(PlainTextLogCodec.parse("${old.monthValue}/${old.dayOfMonth}\nBench Press. 100lbs. 5x."))
        assertEquals(text, service.exportPlainText(7))
        assertTrue(service.exportPlainText(null).endsWith("\nUnassigned\nBench Press. 100lbs. 5x."))
    }

    @Test
    fun badJsonChangesNothing() = runBlocking {
        logWorkout(repo.saveLocation("Home Gym"), "Cable Row", 50.0)
        val before = snapshot()
        listOf("{not json", "[]", """{"format": "setlog-import-v1", "sessions": []}""").forEach { bad ->
            assertThrows(IllegalArgumentException::class.java) { runBlocking { service.restoreJsonBackup(bad) } }
        }
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { service.mergeJson("""{"sessions": [{"date": "2024-05-14", "exercises": [{"sets": []}]}]}""") }
        }
        assertEquals(before, snapshot())
    }
}
