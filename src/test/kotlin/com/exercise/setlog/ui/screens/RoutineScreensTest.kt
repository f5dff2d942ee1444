/*
 * Exercises the routine screens the way the app's navigation would: a local route string switches
 * between the routines list and the builder for new or existing routines, with UndoToastHost drawn
 * over them. The first test creates a routine through the builder's exercise picker, renames it,
 * adds a second routine through the view model, reorders the two and starts a workout from the
 * first. The second test deletes a routine from its editor and restores it with Undo. Each step
 * that depends on a database write waits for the resulting flow value or text before going on.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.exercise.setlog.SetLogApp
import com.exercise.setlog.data.model.RoutineKind
import com.exercise.setlog.testing.declaringBareActivity
import com.exercise.setlog.testing.resetDatabaseSingleton
import com.exercise.setlog.timer.RestTimerStateHolder
import com.exercise.setlog.ui.components.UndoToastHost
import com.exercise.setlog.ui.viewmodel.HomeRoutineSelection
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
class RoutineScreensTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = declaringBareActivity(compose)

    /**
     * Lazy, so the view model is built on first use, after the rule chain has set up the activity.
     */
    private val vm by lazy { SetLogViewModel(ApplicationProvider.getApplicationContext<SetLogApp>()) }

    @After
    fun tearDown() {
        // Stops the view model's coroutines, then clears the static rest-timer state and the
        // database singleton so that the next test starts empty.
        vm.viewModelScope.cancel()
        RestTimerStateHolder.clear()
        resetDatabaseSingleton()
    }

    /**
     * Polls up to 500 times, letting compose go idle and then sleeping 10 ms between checks; after
     * about 5 s of sleeping plus idle time it fails and names what it waited for.
     */
    private fun awaitUntil(what: String, done: () -> Boolean) {
        repeat(500) {
            compose.waitForIdle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun awaitText(text: String) =
        awaitUntil(text) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** The three routine routes, switched the way the destinations navigate, under MainActivity's message host. */
    private fun showRoutines() = compose.setContent {
        var route by remember { mutableStateOf("routines") }
        when {
            route == "routines" -> RoutinesManageScreen(vm, onBack = {}, onNewRoutine = { route = "new" },
                onEditRoutine = { route = "edit/$it" })
            route == "new" -> RoutineBuilderScreen(vm, null, onBack = { route = "routines" }, onSaved = { route = "routines" })
            else -> RoutineBuilderScreen(vm, route.removePrefix("edit/"), onBack = { route = "routines" },
                onSaved = { route = "routines" })
        }
        // Drawn after the route content, so the Undo message appears over whichever screen is
        // open.
        UndoToastHost(vm)
    }

    /**
     * Expects exactly one node with a scroll-to-index action, the screen's list, and scrolls it
     * until an item with the text is composed.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))

    private fun pickExercise(name: String) {
        scrollTo("Pick an exercise")
        compose.onNodeWithText("Pick an exercise").performClick()
        // Every match below is limited to the picker dialog, so the builder's own fields and
        // labels are never matched.
        val inPicker = hasAnyAncestor(isDialog())
        compose.onNode(hasSetTextAction() and inPicker).performTextInput(name)
        // The search field now holds the name as well, so text fields are excluded and the first
        // remaining match, a result row, is clicked.
        compose.onAllNodes(hasText(name) and inPicker and !hasSetTextAction()).onFirst().performClick()
        // Seeing the picked name on the builder shows that the dialog closed and the exercise was
        // added.
        awaitText(name)
    }

    /**
     * The field is found by the text Routine name, which stays on it whatever it contains, so this
     * getter still finds it after a name is typed or loaded.
     */
    private val nameField get() = compose.onNode(hasSetTextAction() and hasText("Routine name"))

    @Test
    fun createListEditReorderAndStartARoutine() {
        // The picker searches the seeded exercises, so the screen is shown only once Squat is
        // present.
        awaitUntil("the seeded exercises") { vm.exercises.value.any { it.name == "Squat" } }
        showRoutines()
        compose.onNodeWithText("No routines yet").assertExists()
        compose.onNodeWithText("Create routine").performClick()
        compose.onNodeWithText("New Routine").assertExists()
        pickExercise("Bench Press")
        pickExercise("Squat")
        // A blank or whitespace-only name keeps Save disabled.
        compose.onNodeWithText("Save").assertIsNotEnabled()
        scrollTo("Routine name")
        nameField.performTextInput("   ")
        compose.onNodeWithText("Save").assertIsNotEnabled()
        nameField.performTextReplacement("Push A")
        compose.onNodeWithText("Save").assertIsEnabled().performClick()

        // Listed with its exercises, and recommended as the only routine.
        awaitText("Bench Press · Squat")
        compose.onNodeWithText("Push A").assertExists()
        compose.onNodeWithText("Up first").assertExists()
        // Read once the list shows the routine; its item ids and routine id are compared and
        // reused after the rename and the reorder.
        val push = vm.routines.value.single()
        val itemIds = push.orderedItems.map { it.id }

        // Rename: the items keep their ids and order.
        compose.onNodeWithText("Push A").performClick()
        awaitText("Edit Routine")
        // The editor fills in the saved name, so the test waits for Push A to appear before
        // replacing it.
        awaitUntil("the loaded name") { compose.onAllNodesWithText("Push A").fetchSemanticsNodes().isNotEmpty() }
        nameField.performTextReplacement("Push Day")
        compose.onNodeWithText("Save").performClick()
        awaitText("Push Day")
        awaitUntil("the renamed routine") {
            vm.routines.value.singleOrNull()?.let { it.routine.name == "Push Day" && it.items.size == 2 } == true
        }
        // Renaming keeps both items, with the same ids and in the same order.
        assertEquals(itemIds, vm.routines.value.single().orderedItems.map { it.id })

        // A second routine, then move the first one down: the recommendation follows the order.
        vm.saveRoutine(null, "Legs", RoutineKind.WORKOUT, 0, 0, null, null, null, emptyList()) {}
        awaitText("Legs")
        // The first Move down belongs to the first listed routine, Push Day, so the order becomes
        // Legs, then Push Day.
        compose.onAllNodesWithContentDescription("Move down").onFirst().performClick()
        awaitUntil("the new order") {
            vm.routineRecommendation.value.allProgress.map { it.routineWithItems.routine.name } == listOf("Legs", "Push Day")
        }
        assertEquals("Legs", vm.routineRecommendation.value.recommended?.routineWithItems?.routine?.name)

        // Reordering kept the items: starting from the routine opens a session on it with its
        // first exercise, and the next routine slot adds the second.
        vm.selectHomeRoutine(HomeRoutineSelection.Specific(push.routine.id))
        var started = false
        vm.startNewWorkout(onStarted = { started = true })
        // A new session started from the routine opens with only its first item, Bench Press.
        awaitUntil("the session") { started && vm.activeSessionDetails.value?.exercises?.size == 1 }
        assertEquals(push.routine.id, vm.activeSessionDetails.value!!.session.routineId)
        // The routine's second ordered item, Squat, is added as the next exercise.
        vm.startRoutineExerciseSlot(push.orderedItems[1])
        awaitUntil("both exercises") {
            vm.activeSessionDetails.value?.exercises.orEmpty().map { it.exercise.name } == listOf("Bench Press", "Squat")
        }
    }

    @Test
    fun deletingFromTheEditorCanBeUndoneFromTheList() {
        // A run routine with a target of 3.107 mi, about 5 km, and no exercises.
        vm.saveRoutine(null, "Easy 5K", RoutineKind.RUN, 0, 0, 3.107, null, null, emptyList()) {}
        showRoutines()
        awaitText("Easy 5K")
        compose.onNodeWithText("Easy 5K").performClick()
        awaitText("Edit Routine")
        scrollTo("Delete routine")
        compose.onNodeWithText("Delete routine").performClick()
        awaitText("Undo")
        // The delete is committed before Undo is pressed, so the restore below has to bring the
        // row back.
        awaitUntil("the delete") { vm.routines.value.isEmpty() }
        compose.onNodeWithText("Undo").performClick()
        // The restored routine keeps its target distance, not only its name.
        awaitUntil("the restored routine") { vm.routines.value.singleOrNull()?.routine?.targetDistanceMiles == 3.107 }
        awaitText("Easy 5K")
    }
}
