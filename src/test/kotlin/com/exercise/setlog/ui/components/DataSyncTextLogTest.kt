/*
 * Drives the text log round trip through MainActivity under SetLogApp. A Bench Press workout is
 * logged through the repository and copied with the sheet's Copy Log. Text holding only a set line
 * is then refused, and the copied log is pasted back through Import Log. The view model is the
 * activity's own, so its toast message shows what the UI did, and each step waits on the main
 * looper for it.
 */
package com.exercise.setlog.ui.components

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.exercise.setlog.MainActivity
import com.exercise.setlog.SetLogApp
import com.exercise.setlog.data.db.StarterExercises
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.testing.awaitOnMainLooper
import com.exercise.setlog.testing.awaitSeedingThenResetDatabase
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The data sheet's text log, from home's "Data & Sync" link. */
@RunWith(RobolectricTestRunner::class)
@Config(application = SetLogApp::class)
class DataSyncTextLogTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, read anew each time from the current activity.
     */
    private val vm get() = compose.activity.viewModel

    @After
    fun tearDown() = awaitSeedingThenResetDatabase()

    /** Runs the main looper (where the view model resumes) until [done]; Room works on its own threads. */
    private fun awaitUntil(what: String, done: () -> Boolean) = awaitOnMainLooper(what, done).also { compose.waitForIdle() }

    private fun notice() = vm.undoToastEvent.value?.message

    @Test
    fun copiedLogIsImportedBackAndTextWithoutAWorkoutIsRefused() {
        val repo = ApplicationProvider.getApplicationContext<SetLogApp>().repository
        // The seeding is waited for first; the expected log text is taken for the last 7 days
        // before any UI step.
        val log = runBlocking {
            withTimeout(10_000) { while (repo.getAllExercises().size < StarterExercises.buildEntities().size) delay(20) }
            val session = repo.startSession(null)
            val entry = repo.addOrSelectExerciseInSession(session.id, repo.createOrGetExercise("Bench Press", ExerciseType.WEIGHTED).id)
            repo.logSet(session.id, entry.id, 135.0, 8, null, null, 90, null)
            repo.finishSession(session.id)
            vm.exportPlainText(7)
        }
        compose.onNodeWithText("Data & Sync").performClick()
        compose.onNodeWithText("Copy Log").performScrollTo().performClick()
        awaitUntil("the copied log") { notice() == "Copied last 7 days" }
        vm.dismissUndoToast() // the message has gone by the time the sheet is opened again

        compose.onNodeWithText("Data & Sync").performClick()
        compose.onNodeWithText("Import Log").performScrollTo().performClick()
        // A set line with no workout around it: the preview already reports no workouts.
        compose.onNode(hasSetTextAction()).performTextInput("Bench Press. 135lbs. 8x.")
        compose.onNodeWithText("No workouts found").assertExists()
        compose.onNodeWithText("Import Pasted Log").performClick()
        awaitUntil("the refusal") { notice() == "No workouts found in the text" }

        // Fills the form with the clipboard, which holds the log Copy Log put there.
        compose.onNodeWithText("PASTE FROM CLIPBOARD").performClick()
        // The preview: the workout's date, gym and exercise count.
        compose.onNodeWithText("· 1 exercise", substring = true).assertExists()
        compose.onNodeWithText("Import Pasted Log").performClick()
        awaitUntil("the import") { notice() == "Imported 1 workouts (1 sets)" }
        // The imported workout writes the same log as the one it was copied from.
        assertEquals("$log\n\n$log", runBlocking { vm.exportPlainText(7) })
    }
}
