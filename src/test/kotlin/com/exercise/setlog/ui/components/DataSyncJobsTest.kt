package com.exercise.setlog.ui.components

import android.content.ClipboardManager
import android.content.pm.PackageInfo
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.exercise.setlog.SetLogApp
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.RunRecordEntity
import com.exercise.setlog.data.db.StarterExercises
import com.exercise.setlog.health.HealthConnectManager
import com.exercise.setlog.stubs.HealthConnectStandIn
import com.exercise.setlog.testing.awaitOnMainLooper
import com.exercise.setlog.testing.resetDatabaseSingleton
import com.exercise.setlog.ui.viewmodel.SetLogViewModel
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The data sheet's jobs, run through the helpers and view-model calls its buttons use. */
@RunWith(RobolectricTestRunner::class)
class DataSyncJobsTest {
    private val app = ApplicationProvider.getApplicationContext<SetLogApp>()
    private val repo by lazy { app.repository }
    /**
     * Lazy, so the view model is built on first use; tearDown's cancel builds one if a test never
     * did.
     */
    private val vm by lazy { SetLogViewModel(app) }

    @Before
    fun awaitSeeding() = runBlocking {
        // Polls every 20 ms until as many exercises exist as the starter list builds; withTimeout
        // fails the test after 10 s.
        withTimeout(10_000) { while (repo.getAllExercises().size < StarterExercises.buildEntities().size) delay(20) }
    }

    @After
    fun tearDown() {
        // Stops the view model's pending work before the database underneath it is reset.
        vm.viewModelScope.cancel()
        HealthConnectStandIn.uninstall()
        resetDatabaseSingleton()
    }

    /** Runs the main looper (where viewModelScope resumes) until [done] holds. */
    private fun awaitUntil(what: String, done: () -> Boolean) = awaitOnMainLooper(what, done)

    /** A document as the picker hands it over. */
    private fun picked(name: String, text: String): Uri =
        Uri.parse("content://documents/$name").also { shadowOf(app.contentResolver).registerInputStream(it, text.byteInputStream()) }

    /**
     * The last toast message, or null if none was posted.
     */
    private fun notice() = vm.undoToastEvent.value?.message

    /**
     * Each call adds one finished session with one Bench Press set of weight × reps.
     */
    private suspend fun logBench(weight: Double, reps: Int) {
        val session = repo.startSession(null)
        val entry = repo.addOrSelectExerciseInSession(session.id, repo.createOrGetExercise("Bench Press", ExerciseType.WEIGHTED).id)
        repo.logSet(session.id, entry.id, weight, reps, null, null, 90, null)
        repo.finishSession(session.id)
    }

    /**
     * Takes all four tables at once; comparing two snapshots with == checks that nothing was
     * added, lost or changed.
     */
    private fun data() = runBlocking { listOf(repo.getAllExercises(), repo.getAllSessions(), repo.getAllSets(), repo.getAllRunRecords()) }

    @Test
    fun exportThenReplaceRestoresTheSameData() = runBlocking {
        logBench(135.0, 8)
        repo.saveRunRecord(RunRecordEntity(distanceMiles = 3.1, title = "Loop"))
        val before = data()
        val backup = Uri.parse("content://documents/backup.json")
        // Captures what the export writes to the backup URI, to be read back later as the file to
        // restore.
        val written = ByteArrayOutputStream().also { shadowOf(app.contentResolver).registerOutputStream(backup, it) }
        runJsonExport(vm, app, backup)
        assertEquals("JSON backup saved", notice())

        // A second workout after the backup, which the replace has to remove.
        logBench(185.0, 3)
        var dismissed = false
        replaceAllFromJson(vm, app, picked("backup.json", written.toString())) { dismissed = true }
        assertTrue(dismissed)
        assertEquals("Replaced all with 1 workouts", notice())
        assertEquals(before, data())
    }

    @Test
    fun replaceFromABrokenFileKeepsTheDataAndTheSheet() = runBlocking {
        logBench(135.0, 8)
        val before = data()
        var dismissed = false
        replaceAllFromJson(vm, app, picked("notes.txt", "{not json")) { dismissed = true }
        assertFalse(dismissed)
        assertTrue(notice()!!.startsWith("Restore failed"))
        assertEquals(before, data())
    }

    /**
     * One session with one Bench Press set of 135 × 8, in the setlog-import-v1 format.
     */
    private val importDoc = """{"format": "setlog-import-v1", "sessions": [{"date": "2024-05-14", "time": "17:30",
        "exercises": [{"name": "Bench Press", "sets": [{"weightLbs": 135, "reps": 8}]}]}]}"""

    @Test
    fun mergedDocumentAddsItsSessionOnce() = runBlocking {
        var dismissed = false
        mergeJsonImport(app, picked("import.json", importDoc), vm) { dismissed = true }
        // The merge runs on viewModelScope, so the main looper is run until its dismiss callback
        // fires.
        awaitUntil("the picked merge") { dismissed }
        assertEquals("Imported 1 workouts (1 sets)", notice())

        var pasted: String? = null
        // The same document again, now pasted: its session is found already present and skipped.
        vm.mergeImportJson(importDoc) { pasted = it }
        awaitUntil("the pasted merge") { pasted != null }
        assertEquals("Nothing new to import (1 duplicates skipped)", pasted)
        assertEquals(1, repo.getAllSessions().size)
    }

    @Test
    fun undoRemovesTheImportedSession() = runBlocking {
        // A workout of the user's own comes first, so the count after undo shows that only the
        // imported session went.
        logBench(100.0, 5)
        var merged: String? = null
        vm.mergeImportJson(importDoc) { merged = it }
        awaitUntil("the merge") { merged != null }
        assertEquals(2, repo.getAllSessions().size)
        assertTrue(vm.hasUndoableImport.value)

        var undone: String? = null
        vm.undoLastImport { undone = it }
        awaitUntil("the undo") { undone != null }
        assertEquals(1, repo.getAllSessions().size)
        assertFalse(vm.hasUndoableImport.value)
    }

    @Test
    fun gpxImportAddsARun() = runBlocking {
        // Three points, it = 0..2: lat 40.000, 40.0018 and 40.0036, at 07:00, 07:01 and 07:02.
        val points = (0..2).joinToString("") { """<trkpt lat="40.00${it * 18}" lon="-75.0"><time>2024-05-14T07:0$it:00Z</time></trkpt>""" }
        var dismissed = false
        importGpxFiles(listOf(picked("run.gpx", "<gpx><trk><name>River Loop</name><trkseg>$points</trkseg></trk></gpx>")), app, vm) { dismissed = true }
        awaitUntil("the GPX import") { dismissed }
        assertEquals("Imported 1 run from GPX", notice())
        // The run takes its title from the track's name.
        assertEquals(listOf("River Loop"), repo.getAllRunRecords().map { it.title })
    }

    @Test
    fun textLogListsTheLoggedSets() = runBlocking {
        logBench(135.0, 8)
        logBench(145.0, 6)
        // The days come as state, 7 here, matching the "Copied last 7 days" message; the text goes
        // to the clipboard.
        copyWorkoutText(vm, app, {}, mutableStateOf(7))
        val text = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(text, text.contains("Bench Press. 135lbs. 8x.") && text.contains("Bench Press. 145lbs. 6x."))
        assertEquals("Copied last 7 days", notice())
    }

    @Test
    fun healthConnectRunIsImportedOnce() = runBlocking {
        HealthConnectStandIn.install()
        // Health Connect reads the grants from the package's requested-permission flags.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            // Marks every requested permission granted, one flag per entry.
            requestedPermissionsFlags = IntArray(requestedPermissions!!.size) { PackageInfo.REQUESTED_PERMISSION_GRANTED }
        }
        // A run that started an hour ago and lasted 1 500 000 ms, which is 25 minutes.
        val start = System.currentTimeMillis() - 3_600_000L
        HealthConnectManager.exportRun(app, RunRecordEntity(title = "Lunch Run", startedAt = start, finishedAt = start + 1_500_000L, distanceMiles = 3.0))
        val results = mutableListOf<String>()
        // Two imports in turn, each waited for: the second finds the run already there.
        repeat(2) {
            vm.importRunsFromHealthConnect { results += it }
            awaitUntil("import ${it + 1}") { results.size == it + 1 }
        }
        assertEquals(listOf("Synced 1 new run from Health Connect", "All 1 run up to date"), results)
        assertEquals(listOf("Lunch Run"), repo.getAllRunRecords().map { it.title })
    }
}
