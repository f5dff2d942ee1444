/*
 * Tests the workout detail screen in MainActivity on a workout that is logged and finished through
 * the view model. openLoggedBenchWorkout builds a one-set bench session, waits for its row in the
 * home feed, scrolls the feed to that row and opens it. Each test then uses the detail screen to
 * delete and restore the workout, assign a gym, or replace the exercise. Changes are checked in
 * allSessions through the stored session id, because the database also holds sessions from earlier
 * tests.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import com.exercise.setlog.MainActivity
import com.exercise.setlog.SetLogApp
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.domain.WorkoutSummaryFormatter
import com.exercise.setlog.testing.awaitOnMainLooper
import com.exercise.setlog.testing.awaitSeedingThenResetDatabase
import com.exercise.setlog.timer.RestTimerStateHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = SetLogApp::class)
class WorkoutDetailScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Read from the activity on each use, so it is the same view model the screens use.
     */
    private val vm get() = compose.activity.viewModel

    @After
    fun tearDown() {
        RestTimerStateHolder.clear()
        awaitSeedingThenResetDatabase()
    }

    /** Runs the main looper (where the view model resumes) until [done]; Room works on its own threads. */
    private fun awaitUntil(what: String, done: () -> Boolean) = awaitOnMainLooper(what, done).also { compose.waitForIdle() }

    // The tests of this class share one database (the view model keeps the first test's app), so
    // each follows its own session id.
    private var id = ""
    /**
     * Fails unless exactly one session in allSessions carries the stored id.
     */
    private fun session() = vm.allSessions.value.single { it.session.id == id }

    /** Logs and finishes a workout of one bench set, then opens it from the home feed, newest first. */
    private fun openLoggedBenchWorkout() {
        var started = false
        vm.startNewWorkout(onStarted = { started = true })
        awaitUntil("the session") { started && vm.activeSessionDetails.value != null }
        // Kept in id for use by session() and by the feed row key below.
        id = vm.activeSessionDetails.value!!.session.id
        vm.selectOrCreateExercise("Bench Press", ExerciseType.WEIGHTED)
        awaitUntil("the input") { vm.activeInput.value?.exercise?.name == "Bench Press" }
        vm.updateWeight(135.0)
        vm.updateReps(8)
        // Logged without starting a rest.
        vm.logCurrentSet(startRestAfter = false)
        awaitUntil("the set") { vm.activeSessionDetails.value?.exercises.orEmpty().sumOf { it.sets.size } == 1 }
        vm.finishActiveWorkout()
        awaitUntil("the home row") { vm.homeFeedSnapshot.value.rows.any { it.openSessionId == id } }
        // Restricted to the vertically scrolling list, so a horizontal list with a scroll-to-index
        // action is not chosen; the row key is session_ followed by the id.
        compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performScrollToKey("session_$id")
        // Clicks the first clickable node showing the title inferred for this session.
        compose.onAllNodes(hasClickAction() and hasText(WorkoutSummaryFormatter.inferWorkoutTitle(session()))).onFirst().performClick()
        // Seeing the set line shows that this workout's detail is open.
        compose.onNodeWithText("135lb × 8").assertExists()
    }

    @Test
    fun deleteAWorkoutFromItsDetailAndBringItBackWithItsUndo() {
        openLoggedBenchWorkout()
        compose.onNodeWithContentDescription("Delete workout").performClick()
        awaitUntil("the deleted workout") { vm.allSessions.value.none { it.session.id == id } }
        assertEquals("Workout deleted", vm.undoToastEvent.value?.message)
        // Undone through the view model rather than through the message's button.
        vm.triggerCurrentUndo()
        awaitUntil("the restored workout") { vm.allSessions.value.any { it.session.id == id } }
        // The restore brings the exercise back along with its one set.
        assertEquals(1, session().exercises.single().sets.size)
    }

    @Test
    fun changeTheGymOfAWorkoutFromItsDetail() {
        var gymId: String? = null
        // Creates a gym and keeps its id from the callback.
        vm.addOrUpdateGym("Iron Temple", false, null) { gymId = it.id }
        awaitUntil("the gym") { gymId != null }
        openLoggedBenchWorkout()
        // With no gym assigned, the detail shows · Unknown; clicking it opens the gym choice.
        compose.onNodeWithText(" · Unknown", substring = true).performClick()
        compose.onNodeWithText("Iron Temple").performClick()
        awaitUntil("the workout's gym") { session().session.locationId == gymId }
        compose.onNodeWithText("Iron Temple", substring = true).assertExists()
    }

    @Test
    fun replaceAnExerciseOfAWorkoutFromItsDetail() {
        openLoggedBenchWorkout()
        compose.onNodeWithContentDescription("Exercise options").performClick()
        compose.onNodeWithText("Replace exercise").performClick()
        // The search field of the replacement picker; typing incline db brings up Incline Dumbbell
        // Press.
        compose.onNode(hasSetTextAction()).performTextInput("incline db")
        compose.onNodeWithText("Incline Dumbbell Press").performClick()
        awaitUntil("the replaced exercise") { session().exercises.single().exercise.name == "Incline Dumbbell Press" }
        // The logged set moves over to the replacement exercise.
        assertEquals(1, session().exercises.single().sets.size)
    }
}
