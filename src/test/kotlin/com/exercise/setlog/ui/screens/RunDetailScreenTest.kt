/*
 * Checks the run detail screen inside MainActivity with HealthConnectStandIn installed. A run
 * saved through the repository is opened from its home row, renamed through a dialog, and
 * exported. The export is then read back with HealthConnectManager.importRecentRuns and matched to
 * the stored record by its Health Connect id. Each wait drives the main looper and then lets
 * compose settle, so the next click sees the new state.
 */
package com.exercise.setlog.ui.screens

import android.content.pm.PackageInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.exercise.setlog.MainActivity
import com.exercise.setlog.SetLogApp
import com.exercise.setlog.data.model.RunRecordEntity
import com.exercise.setlog.health.HealthConnectManager
import com.exercise.setlog.stubs.HealthConnectStandIn
import com.exercise.setlog.testing.awaitOnMainLooper
import com.exercise.setlog.testing.awaitSeedingThenResetDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The run detail screen, opened from the run's row on home. */
@RunWith(RobolectricTestRunner::class)
@Config(application = SetLogApp::class)
class RunDetailScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<SetLogApp>()
    /**
     * Read from the launched activity on each use, so the test works with the same view model as
     * the screens.
     */
    private val vm get() = compose.activity.viewModel

    @After
    fun tearDown() {
        // Undoes the install from the test before the database is reset.
        HealthConnectStandIn.uninstall()
        awaitSeedingThenResetDatabase()
    }

    /** Runs the main looper (where the view model resumes) until [done]; Room works on its own threads. */
    private fun awaitUntil(what: String, done: () -> Boolean) = awaitOnMainLooper(what, done).also { compose.waitForIdle() }

    @Test
    fun runIsRenamedAndExportedToHealthConnect() {
        HealthConnectStandIn.install()
        // Health Connect reads the grants from the package's requested-permission flags.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            // Marks every requested permission as granted; requestedPermissions must be non-null,
            // or the !! fails here.
            requestedPermissionsFlags = IntArray(requestedPermissions!!.size) { PackageInfo.REQUESTED_PERMISSION_GRANTED }
        }
        // Re-reads the status once the grants are in place; the test later waits for
        // permissionsGranted before exporting.
        vm.refreshHealthConnectStatus()
        // Starts an hour ago and finishes 1,500,000 ms (25 min) later, covering 3 mi.
        val start = System.currentTimeMillis() - 3_600_000L
        runBlocking { app.repository.saveRunRecord(RunRecordEntity(title = "Lunch Run", startedAt = start, finishedAt = start + 1_500_000L, distanceMiles = 3.0)) }
        // Uses a substring match, so extra text in the home row does not prevent the match.
        awaitUntil("the run on home") { compose.onAllNodes(hasText("Lunch Run", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Lunch Run", substring = true).performClick()

        compose.onNodeWithContentDescription("Rename run").performClick()
        // The rename dialog's only text field receives the new title.
        compose.onNode(hasSetTextAction()).performTextReplacement("River Loop")
        compose.onNodeWithText("Save").performClick()
        awaitUntil("the renamed run") { vm.runRecords.value.single().title == "River Loop" }
        compose.onNodeWithText("River Loop").assertExists()

        awaitUntil("Health Connect connected") { vm.healthConnectStatus.value.permissionsGranted }
        compose.onNodeWithText("Export Run").performScrollTo().performClick()
        // The success message is the signal that the export has finished.
        awaitUntil("the export") { vm.undoToastEvent.value?.message == "Exported run to Health Connect" }
        val exported = runBlocking { HealthConnectManager.importRecentRuns(app) }.single()
        assertEquals("River Loop", exported.title)
        // The exported record's Health Connect id is written back onto the run, which links the
        // two.
        assertEquals(exported.healthConnectId, vm.runRecords.value.single().healthConnectRecordId)
    }
}
