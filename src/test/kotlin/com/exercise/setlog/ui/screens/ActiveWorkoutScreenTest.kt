/*
 * Exercises the active workout screen end to end through MainActivity under SetLogApp: starting
 * from home, picking and logging sets with their rest, removing an exercise and undoing it, and
 * undoing a set. It also covers starting again while the finished message shows, and the ghost
 * hint from the last session at a gym. The view model resumes on the main looper while Room works
 * on its own threads, so each step waits with awaitUntil for the state it should produce. Timer
 * intents are only recorded by Robolectric; deliverTimerIntents hands them to one
 * RestTimerService, which tearDown destroys before clearing the shared timer state and resetting
 * the database.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.exercise.setlog.MainActivity
import com.exercise.setlog.SetLogApp
import com.exercise.setlog.data.model.RoutineItemEntity
import com.exercise.setlog.data.model.RoutineKind
import com.exercise.setlog.data.model.SessionExerciseEntity
import com.exercise.setlog.data.model.SessionExerciseWithDetails
import com.exercise.setlog.data.model.SetEntryEntity
import com.exercise.setlog.data.model.WorkoutSessionEntity
import com.exercise.setlog.data.model.WorkoutSessionWithDetails
import com.exercise.setlog.domain.MuscleGroup
import com.exercise.setlog.testing.awaitOnMainLooper
import com.exercise.setlog.testing.awaitSeedingThenResetDatabase
import com.exercise.setlog.timer.RestTimerService
import com.exercise.setlog.timer.RestTimerStateHolder
import com.exercise.setlog.timer.TimerPhase
import com.exercise.setlog.ui.viewmodel.HomeRoutineSelection
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = SetLogApp::class)
class ActiveWorkoutScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Getters, so each read sees the current application and the current activity's view model.
     */
    private val app get() = ApplicationProvider.getApplicationContext<SetLogApp>()
    private val vm get() = compose.activity.viewModel
    /**
     * Null until a timer intent is delivered; reused after that so all intents reach one service.
     */
    private var timerService: ServiceController<RestTimerService>? = null

    @After
    fun tearDown() {
        timerService?.destroy()
        RestTimerStateHolder.clear()
        awaitSeedingThenResetDatabase()
    }

    /** Hands the timer intents the view model sent to the service, as the system would. */
    private fun deliverTimerIntents() {
        // Drains every recorded start intent; those for other services are popped and dropped.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            if (intent.component?.className != RestTimerService::class.java.name) continue
            // A service is created on the first timer intent; later ones reach it with another
            // onStartCommand.
            timerService = timerService?.withIntent(intent)?.startCommand(0, 0)
                ?: Robolectric.buildService(RestTimerService::class.java, intent).create().startCommand(0, 0)
        }
    }

    /** Runs the main looper (where the view model resumes) until [done]; Room works on its own threads. */
    private fun awaitUntil(what: String, done: () -> Boolean) = awaitOnMainLooper(what, done).also { compose.waitForIdle() }

    /**
     * Sets of every exercise in the active session, empty when there is no session.
     */
    private fun loggedSets() = vm.activeSessionDetails.value?.exercises.orEmpty().flatMap { it.sets }

    /**
     * Replaces the text of the fields matched by the Weight (lb) and Reps text, then requires the
     * log button to be enabled before tapping it.
     */
    private fun logSet(weight: String, reps: String, label: String) {
        compose.onNode(hasSetTextAction() and hasText("Weight (lb)")).performTextReplacement(weight)
        compose.onNode(hasSetTextAction() and hasText("Reps")).performTextReplacement(reps)
        compose.onNodeWithText(label).assertIsEnabled().performClick()
    }

    @Test
    fun startAWorkoutFromHomePickAnExerciseLogTwoSetsAndRest() {
        // The home screen's Start Workout waits for the seeded exercises to reach the view model.
        awaitUntil("the exercises") { vm.exercises.value.isNotEmpty() }
        compose.onNodeWithText("Start Workout").performClick()
        awaitUntil("the session") { vm.activeSessionDetails.value != null }
        compose.onNodeWithText("Ready to start").assertExists()

        compose.onNodeWithText("Pick first exercise").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("bench")
        compose.onNodeWithText("Bench Press").performClick()
        awaitUntil("the picked exercise") { vm.activeInput.value?.exercise?.name == "Bench Press" }

        // Nothing typed yet: the set cannot be logged.
        compose.onNodeWithText("Log set 1").assertIsNotEnabled().performClick()
        compose.waitForIdle()
        assertEquals(0, loggedSets().size)

        logSet("135", "8", "Log set 1")
        awaitUntil("the first set") { loggedSets().size == 1 }
        // Logging a set has the view model send a timer intent; delivering it puts the holder into
        // RESTING.
        deliverTimerIntents()
        assertEquals(TimerPhase.RESTING, RestTimerStateHolder.state.value.phase)
        // 2:30 is 150 s, the rest target the sets record below.
        compose.onNodeWithText("Resting 2:30").assertExists()

        logSet("140", "6", "Log set 2")
        awaitUntil("the second set") { loggedSets().size == 2 }
        compose.onNodeWithText("135lb × 8").assertExists()
        compose.onNodeWithText("140lb × 6").assertExists()
        // Sorted by setIndex, both sets carry a 150 s target.
        assertEquals(listOf(150, 150), loggedSets().sortedBy { it.setIndex }.map { it.restTargetSeconds })
    }

    /**
     * The opening steps of the first test: a session with Bench Press picked and no sets yet.
     */
    private fun startWorkoutWithBenchPress() {
        awaitUntil("the exercises") { vm.exercises.value.isNotEmpty() }
        compose.onNodeWithText("Start Workout").performClick()
        awaitUntil("the session") { vm.activeSessionDetails.value != null }
        compose.onNodeWithText("Pick first exercise").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("bench")
        compose.onNodeWithText("Bench Press").performClick()
        awaitUntil("the picked exercise") { vm.activeInput.value?.exercise?.name == "Bench Press" }
    }

    @Test
    fun removingAnExerciseShowsTheMessageAndUndoBringsItBack() {
        startWorkoutWithBenchPress()
        compose.onNodeWithContentDescription("Exercise options").performClick()
        compose.onNodeWithText("Remove from workout").performClick()
        awaitUntil("the removal") { vm.activeSessionDetails.value?.exercises?.isEmpty() == true }
        // Polled through fetchSemanticsNodes, which returns an empty list rather than failing
        // while the message is not yet there.
        awaitUntil("the message") { compose.onAllNodesWithText("Removed Bench Press").fetchSemanticsNodes().isNotEmpty() }
        // The message stands above the dock, whose button stays free.
        assertTrue(compose.onNodeWithText("Removed Bench Press").getBoundsInRoot().bottom <=
            compose.onNodeWithText("Pick first exercise").getBoundsInRoot().top)
        // Undo on the message restores the exercise and removes the message.
        compose.onNodeWithText("Undo").performClick()
        awaitUntil("the restored exercise") {
            vm.activeSessionDetails.value?.exercises.orEmpty().map { it.exercise.name } == listOf("Bench Press")
        }
        compose.onNodeWithText("Removed Bench Press").assertDoesNotExist()
    }

    @Test
    fun undoTakesBackTheLastLoggedSet() {
        startWorkoutWithBenchPress()
        logSet("135", "8", "Log set 1")
        awaitUntil("the first set") { loggedSets().size == 1 }
        logSet("140", "6", "Log set 2")
        awaitUntil("the second set") { loggedSets().size == 2 }
        // With two sets logged, Undo removes only the later one and is not offered again for the
        // first.
        compose.onNodeWithText("Undo").performClick()
        awaitUntil("the undone set") { loggedSets().size == 1 }
        compose.onNodeWithText("135lb × 8").assertExists()
        compose.onNodeWithText("140lb × 6").assertDoesNotExist()
        compose.onNodeWithText("Undo").assertDoesNotExist()
    }

    @Test
    fun homesStartWorkoutTakesATapWhileTheFinishedMessageShows() {
        startWorkoutWithBenchPress()
        logSet("135", "8", "Log set 1")
        awaitUntil("the first set") { loggedSets().size == 1 }
        // Kept to tell the new session from the finished one.
        val finished = vm.activeSessionDetails.value!!.session.id
        compose.onNodeWithText("Finish").performClick()
        awaitUntil("the message") { compose.onAllNodesWithText("Workout finished").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Start Workout").performClick()
        awaitUntil("the new workout") { vm.activeSessionDetails.value?.session?.id.let { it != null && it != finished } }
        // The message is still shown after the tap, so it did not block the button.
        compose.onNodeWithText("Workout finished").assertIsDisplayed()
    }

    @Test
    fun theGhostHintOfLastSessionsNextSetFillsTheSetInput() {
        awaitUntil("the exercises") { vm.exercises.value.isNotEmpty() }
        val bench = vm.exercises.value.first { it.name == "Bench Press" }
        // Last session at this gym: 135 × 8, then 145 × 5.
        val gym = runBlocking { app.repository.saveLocation("Garage Gym") }
        // A finished session at that gym, started at 1 000 ms and finished at 2 000 ms, with set
        // indexes 0 and 1 below.
        val past = WorkoutSessionEntity(locationId = gym.id, locationNameSnapshot = gym.name, startedAt = 1_000L, finishedAt = 2_000L)
        val entry = SessionExerciseEntity(sessionId = past.id, exerciseId = bench.id)
        val sets = listOf(135.0 to 8, 145.0 to 5).mapIndexed { index, (weight, reps) ->
            SetEntryEntity(sessionExerciseId = entry.id, setIndex = index, rawWeightLbs = weight, effectiveWeightLbs = weight, reps = reps)
        }
        // Inserts the past session with its exercise and two sets as one unit.
        runBlocking { app.repository.restoreSessionWithDetails(WorkoutSessionWithDetails(past, listOf(SessionExerciseWithDetails(entry, bench, sets)))) }
        vm.selectHomeLocation(gym.id)
        // Home is set to that gym and to Freestyle, so Start Workout begins there.
        vm.selectHomeRoutine(HomeRoutineSelection.Freestyle)
        awaitUntil("the freestyle start") { compose.onAllNodesWithText("Start Workout").fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Start Workout").performClick()
        awaitUntil("the session at the gym") { vm.activeSessionDetails.value?.session?.locationId == gym.id }
        compose.onNodeWithText("Pick first exercise").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("bench")
        // Done here before, Bench Press may also be listed among this gym's exercises.
        compose.onAllNodesWithText("Bench Press").onFirst().performClick()
        awaitUntil("the picked exercise") { vm.activeInput.value?.exercise?.name == "Bench Press" }
        logSet("135", "8", "Log set 1")
        // Set 1 matched last session's 135 × 8; the hint then points to its set 2, 145 × 5.
        awaitUntil("the ghost hint") { vm.activeInput.value?.suggestion?.ghostHint != null }

        // Tapping the hint fills both fields of the input.
        compose.onNodeWithText("Last set 2: 145lb × 5").performClick()
        compose.waitForIdle()
        assertEquals(145.0, vm.activeInput.value?.rawWeightLbs)
        assertEquals(5, vm.activeInput.value?.reps)
        compose.onNode(hasSetTextAction() and hasText("145")).assertExists()
    }
}
