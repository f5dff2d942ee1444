/*
 * Logs one bench set through the view model and finishes the workout. It then opens
 * ExerciseHubSheet on its progress tab for that exercise and walks through its three tabs. On the
 * progress tab, the session row must hand the session id to onOpenSession and trigger onDismiss;
 * the history and form tabs are checked only by labels they show. After the test, the view-model
 * scope, the rest-timer holder and the database are reset.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.exercise.setlog.SetLogApp
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.testing.awaitOnMainLooper
import com.exercise.setlog.testing.awaitSeedingThenResetDatabase
import com.exercise.setlog.testing.declaringBareActivity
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
class ExerciseHubSheetTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = declaringBareActivity(compose)

    /**
     * Created on first use inside the test, from the application set by the Config annotation.
     */
    private val vm by lazy { SetLogViewModel(ApplicationProvider.getApplicationContext<SetLogApp>()) }

    @After
    fun tearDown() {
        // The coroutines are stopped before the database is reset below, so none is left running
        // across the reset.
        vm.viewModelScope.cancel()
        RestTimerStateHolder.clear()
        awaitSeedingThenResetDatabase()
    }

    private fun awaitUntil(what: String, done: () -> Boolean) = awaitOnMainLooper(what, done)

    @Test
    fun hubShowsProgressHistoryAndFormOfALoggedExercise() {
        var started = false
        vm.startNewWorkout(onStarted = { started = true })
        awaitUntil("the session") { started && vm.activeSessionDetails.value != null }
        vm.selectOrCreateExercise("Bench Press", ExerciseType.WEIGHTED)
        awaitUntil("the input") { vm.activeInput.value?.exercise?.name == "Bench Press" }
        vm.updateWeight(135.0)
        vm.updateReps(8)
        vm.logCurrentSet(startRestAfter = false)
        // Any exercise with a set means the logged set has reached the active session.
        awaitUntil("the set") { vm.activeSessionDetails.value?.exercises.orEmpty().any { it.sets.isNotEmpty() } }
        val sessionId = vm.activeSessionDetails.value!!.session.id
        var finished = false
        // Completion is judged by both the callback and the one stored session having a finishedAt
        // time.
        vm.finishActiveWorkout { finished = true }
        awaitUntil("the finished session") { finished && vm.allSessions.value.singleOrNull()?.session?.finishedAt != null }

        var dismissed = false
        var opened: String? = null
        compose.setContent {
            ExerciseHubSheet(vm, "Bench Press", ExerciseHubTab.PROGRESS, isLinkedToSession = false,
                onDismiss = { dismissed = true }, onOpenSession = { opened = it })
        }
        compose.onNodeWithText("Best Set").assertExists()
        // The session row opens that workout and closes the hub.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("135lb × 8"))
        compose.onNodeWithText("135lb × 8").performClick()
        // The pair compares both captures at once: the opened session id and the dismissal.
        assertEquals(sessionId to true, opened to dismissed)

        compose.onNodeWithText("History").performClick()
        // The workout was started by startNewWorkout with only a callback, and the history lists
        // it as an Ad-hoc session.
        compose.onNodeWithText("Ad-hoc session").assertExists()
        compose.onNodeWithText("Form").performClick()
        // Quick Cues lies further down the form tab, so the list is scrolled to it before the
        // prompt button is checked.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Quick Cues"))
        compose.onNodeWithText("Copy AI Prompt").assertExists()
    }
}
