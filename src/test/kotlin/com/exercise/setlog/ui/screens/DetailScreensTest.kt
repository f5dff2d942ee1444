/*
 * Drives the workout detail, progress and run detail screens against a real SetLogViewModel and
 * its database under Robolectric. Each test first builds its data through view-model calls. It
 * polls the view model's state flows with awaitUntil until each write shows up, then sets the
 * screen as compose content and checks its text or clicks through it. logBench records one
 * finished bench workout and returns its session id, which the workout tests hand to the screen;
 * the run test imports a GPX track instead. After every test the view-model scope, the rest-timer
 * holder and the database singleton are torn down, so no state carries into the next test.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.exercise.setlog.SetLogApp
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.testing.awaitOnMainLooper
import com.exercise.setlog.testing.declaringBareActivity
import com.exercise.setlog.testing.resetDatabaseSingleton
import com.exercise.setlog.timer.RestTimerStateHolder
import com.exercise.setlog.ui.viewmodel.SetLogViewModel
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = SetLogApp::class)
class DetailScreensTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = declaringBareActivity(compose)

    /**
     * Built on first use inside a test, after the rules have started; every test and tearDown
     * share this one instance.
     */
    private val vm by lazy { SetLogViewModel(ApplicationProvider.getApplicationContext<SetLogApp>()) }

    @After
    fun tearDown() {
        // The view model's coroutines are cancelled before the database singleton is reset below,
        // so none of them is left running across the reset.
        vm.viewModelScope.cancel()
        // clear is called on the type itself, so its state is shared between tests and has to be
        // emptied here.
        RestTimerStateHolder.clear()
        resetDatabaseSingleton()
    }

    /**
     * Thin wrapper over awaitOnMainLooper; what is only the label passed along with the condition.
     */
    private fun awaitUntil(what: String, done: () -> Boolean) = awaitOnMainLooper(what, done)

    /** Logs and finishes one workout of bench sets; returns its session id. */
    private fun logBench(vararg sets: Pair<Double, Int>): String {
        var started = false
        // Both the callback flag and a loaded session have to hold, so the callback alone is not
        // taken as proof that the session details are ready.
        vm.startNewWorkout(onStarted = { started = true })
        awaitUntil("the session") { started && vm.activeSessionDetails.value != null }
        vm.selectOrCreateExercise("Bench Press", ExerciseType.WEIGHTED)
        // The weight and reps below go into this input, so logging waits until it is bound to
        // Bench Press.
        awaitUntil("the input") { vm.activeInput.value?.exercise?.name == "Bench Press" }
        sets.forEachIndexed { i, (weight, reps) ->
            vm.updateWeight(weight)
            vm.updateReps(reps)
            vm.logCurrentSet(startRestAfter = false)
            // Waits for the set count summed over all exercises to reach i + 1 before the next set
            // is entered; for two sets it waits for 1, then for 2, so each set is stored before
            // the input is overwritten.
            awaitUntil("set ${i + 1}") { vm.activeSessionDetails.value?.exercises.orEmpty().sumOf { it.sets.size } == i + 1 }
        }
        // The id is read before finishing, while activeSessionDetails still holds this session.
        val id = vm.activeSessionDetails.value!!.session.id
        vm.finishActiveWorkout()
        // The workout counts as finished once the matching entry in allSessions carries a
        // finishedAt time.
        awaitUntil("the finished session") { vm.allSessions.value.any { it.session.id == id && it.session.finishedAt != null } }
        return id
    }

    @Test
    fun workoutDetailShowsTheSetsAndDeletesOneFromItsEditDialog() {
        val id = logBench(135.0 to 8, 145.0 to 6)
        compose.setContent { WorkoutDetailScreen(vm, id, onBack = {}, onNavigateToRunDetail = {}, onOpenExercise = {}) }
        compose.onNodeWithText("Bench Press").assertExists()
        compose.onNodeWithText("135lb × 8").assertExists()
        // Clicking a set row opens its edit dialog, and that dialog's Delete removes the set.
        compose.onNodeWithText("145lb × 6").performClick()
        compose.onNodeWithText("Delete").performClick()
        // The single() calls also require that exactly one session with one exercise is still
        // stored.
        awaitUntil("the deleted set") { vm.allSessions.value.single().exercises.single().sets.size == 1 }
        compose.onNodeWithText("145lb × 6").assertDoesNotExist()
    }

    @Test
    fun workoutDetailSavesTheWorkoutAsARoutineWithItsItems() {
        val id = logBench(135.0 to 8, 145.0 to 6)
        compose.setContent { WorkoutDetailScreen(vm, id, onBack = {}, onNavigateToRunDetail = {}, onOpenExercise = {}) }
        compose.onNodeWithContentDescription("Save as routine").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Bench Day")
        compose.onNodeWithText("Save").performClick()
        awaitUntil("the saved routine") { vm.routines.value.any { it.routine.name == "Bench Day" && it.items.isNotEmpty() } }
        val item = vm.routines.value.single { it.routine.name == "Bench Day" }.items.single()
        // Logged sets of 8 and 6 reps become one routine item with 2 target sets and 6 target
        // reps.
        assertEquals(listOf(2, 6), listOf(item.targetSets, item.targetReps))
    }

    @Test
    fun progressAfterTwoWorkoutsShowsTheTrendAndBestSet() {
        logBench(135.0 to 8)
        logBench(145.0 to 8)
        var opened: String? = null
        compose.setContent { ProgressScreen(vm, onBack = {}, onOpenExercise = { opened = it.name }, onOpenRunDetail = {}) }
        // Two workouts, two sets in all.
        compose.onNodeWithText("2").assertExists()
        compose.onNodeWithText("2 total").assertExists()
        // The best-set text lies below the first screen, so the list is scrolled to it; 145 × 8
        // outranks 135 × 8.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Best 145 lb × 8"))
        // Estimated 1RM goes from 171 lb to 183.7 lb.
        compose.onNodeWithText("+13 lb").assertExists()
        // Tapping the exercise row passes the exercise to onOpenExercise, whose name the test
        // captures.
        compose.onNodeWithText("Bench Press").performClick()
        assertEquals("Bench Press", opened)
    }

    @Test
    fun runDetailShowsTheSplitsOfAnImportedTrack() {
        // 18 points 0.0018° of latitude (about 200 m) a minute apart: 2.2 mi in 17 minutes.
        val points = (0..17).joinToString("") { i ->
            """<trkpt lat="${"%.4f".format(java.util.Locale.US, 40 + i * 0.0018)}" lon="-75.0"><ele>${10 + i}</ele>""" +
                """<time>2024-05-14T07:${"%02d".format(i)}:00Z</time></trkpt>"""
        }
        // The track above is formatted with Locale.US, so latitudes keep a dot separator whatever
        // the default locale, and %02d keeps every minute of the time stamps two digits wide.
        vm.importGpxContents(listOf("""<gpx><trk><name>River Loop</name><trkseg>$points</trkseg></trk></gpx>""")) {}
        awaitUntil("the imported run") { vm.runRecords.value.isNotEmpty() }
        // single() also requires that the import produced exactly one run.
        val run = vm.runRecords.value.single()
        var closed = false
        compose.setContent { RunDetailScreen(vm, run.id, onBack = { closed = true }) }
        compose.onNodeWithText("River Loop").assertExists()
        // A distance past two miles gives a third, partial split, and scrolling to it brings the
        // end of the list into view.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Mile 3"))
        compose.onNodeWithText("Mile 1").assertExists()
        compose.onNodeWithText("Mile 2").assertExists()

        // Confirming the delete both removes the run and calls onBack, which sets closed.
        compose.onNodeWithContentDescription("Delete run").performClick()
        compose.onNodeWithText("Delete").performClick()
        awaitUntil("the deleted run") { vm.runRecords.value.isEmpty() }
        assertEquals(true, closed)
        // Undo must put the run back under its old id, not as a new record.
        vm.triggerCurrentUndo()
        awaitUntil("the restored run") { vm.runRecords.value.singleOrNull()?.id == run.id }
    }
}
