package com.exercise.setlog.ui.viewmodel

import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.exercise.setlog.SetLogApp
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.testing.awaitOnMainLooper
import com.exercise.setlog.testing.resetDatabaseSingleton
import com.exercise.setlog.timer.RestTimerStateHolder
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = SetLogApp::class)
class SetLogViewModelTest {
    private val vm = SetLogViewModel(ApplicationProvider.getApplicationContext<SetLogApp>())

    @After
    fun tearDown() {
        vm.viewModelScope.cancel()
        RestTimerStateHolder.clear()
        resetDatabaseSingleton()
    }

    /** Runs the main looper (where viewModelScope resumes) until [done] holds; Room works on its own threads. */
    private fun awaitUntil(what: String, done: () -> Boolean) = awaitOnMainLooper(what, done)

    private fun startWorkoutWith(exercise: String, type: ExerciseType) {
        var started = false
        vm.startNewWorkout(onStarted = { started = true })
        awaitUntil("the session") { started && vm.activeSessionEntity.value != null }
        vm.selectOrCreateExercise(exercise, type)
        awaitUntil("the input for $exercise") { vm.activeInput.value?.exercise?.name == exercise }
    }

    private fun loggedSets() = vm.activeSessionDetails.value?.exercises.orEmpty().flatMap { it.sets }

    @Test
    fun logUndoAndFinishAWorkout() {
        startWorkoutWith("Bench Press", ExerciseType.WEIGHTED)
        vm.updateWeight(135.0)
        vm.updateReps(8)
        vm.logCurrentSet(startRestAfter = false)
        awaitUntil("the logged set") { loggedSets().size == 1 }
        val set = loggedSets().single()
        assertEquals(135.0 to 8, set.rawWeightLbs to set.reps)
        assertEquals(set.id, vm.lastLoggedSetForUndo.value?.id)
        // The input keeps what was typed for the same exercise after the session reloads.
        assertEquals(135.0, vm.activeInput.value?.rawWeightLbs)

        vm.undoLastLoggedSet()
        awaitUntil("the undo") { loggedSets().isEmpty() }
        assertNull(vm.lastLoggedSetForUndo.value)

        vm.logCurrentSet(startRestAfter = false)
        awaitUntil("the set logged again") { loggedSets().size == 1 }
        var finished = false
        vm.finishActiveWorkout { finished = true }
        awaitUntil("the finish") { finished && vm.activeSessionEntity.value == null }
        awaitUntil("the finished session") { vm.allSessions.value.singleOrNull()?.session?.finishedAt != null }
        assertEquals("Workout finished", vm.undoToastEvent.value?.message)
        assertNull(vm.activeInput.value)
    }

    @Test
    fun editingALoggedSetKeepsItsOwnExercisesCalibration() {
        startWorkoutWith("Bench Press", ExerciseType.WEIGHTED)
        vm.updateWeight(135.0)
        vm.updateReps(8)
        vm.logCurrentSet(startRestAfter = false)
        awaitUntil("the logged set") { loggedSets().size == 1 }
        val bench = loggedSets().single()
        // Another exercise with a half-weight machine is now being entered.
        vm.selectOrCreateExercise("Cable Row", ExerciseType.WEIGHTED)
        awaitUntil("the row input") { vm.activeInput.value?.exercise?.name == "Cable Row" }
        vm.saveEquipmentProfile(multiplier = 0.5, step = 5.0)
        vm.updateExistingSet(bench, 145.0, 8, null, null)
        awaitUntil("the edited set") { loggedSets().single().rawWeightLbs == 145.0 }
        assertEquals(145.0, loggedSets().single().effectiveWeightLbs)
    }

    @Test
    fun undoingTheFinishReopensTheSameSession() {
        startWorkoutWith("Bench Press", ExerciseType.WEIGHTED)
        vm.updateReps(5)
        vm.logCurrentSet(startRestAfter = false)
        awaitUntil("the logged set") { loggedSets().size == 1 }
        val sessionId = vm.activeSessionEntity.value!!.id
        vm.finishActiveWorkout()
        awaitUntil("the finish") { vm.undoToastEvent.value?.onUndo != null }
        vm.triggerCurrentUndo()
        awaitUntil("the reopened session") { vm.activeSessionEntity.value?.id == sessionId }
        assertNull(vm.activeSessionEntity.value!!.finishedAt)
    }

    @Test
    fun finishingAWorkoutWithoutSetsDiscardsIt() {
        startWorkoutWith("Bench Press", ExerciseType.WEIGHTED)
        vm.finishActiveWorkout()
        awaitUntil("the notice") { vm.undoToastEvent.value?.message == "Empty workout discarded" }
        awaitUntil("the deletion") { vm.activeSessionEntity.value == null && vm.allSessions.value.isEmpty() }
    }

    @Test
    fun aLoggedRunIsRecordedAsATreadmillRunAndFinishesTheExercise() {
        startWorkoutWith("Run", ExerciseType.CARDIO)
        // A tenth-mile step from 4.35 lands on 4.45, not 4.44.
        vm.updateDistance(4.35)
        vm.stepDistance(0.1)
        assertEquals(4.45, vm.activeInput.value!!.distanceMiles!!, 0.0)
        vm.updateDistance(1.5)
        vm.updateDurationMinutes(12.0)
        vm.logCurrentSet(startRestAfter = true, finishExerciseAfter = true)
        awaitUntil("the run and its set") { vm.runRecords.value.size == 1 && loggedSets().size == 1 }
        val run = vm.runRecords.value.single()
        assertFalse(run.isOutdoor)
        assertEquals(listOf(run.setEntryId), loggedSets().map { it.id })
        assertEquals(1.5 to 720, run.distanceMiles to run.movingDurationSeconds)
        // Finishing the exercise suppresses the rest and leaves no exercise selected.
        assertNull(loggedSets().single().restTargetSeconds)
        awaitUntil("the cleared input") { vm.activeInput.value == null }
        assertTrue(vm.activeSessionDetails.value!!.exercises.isNotEmpty())
    }
}
