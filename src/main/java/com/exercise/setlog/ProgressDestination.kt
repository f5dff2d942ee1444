/*
 * Navigation destination for the progress screen. Each of its callbacks goes to one place: back
 * pops the stack, an exercise tap sets openHubState through MainActivity.openHub, and a run tap
 * pushes a run-detail route.
 */
package com.exercise.setlog

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.exercise.setlog.data.model.WorkoutSessionWithDetails
import com.exercise.setlog.ui.screens.ExerciseHubTab
import com.exercise.setlog.ui.screens.ProgressScreen

import kotlin.Triple

/**
 * activeSessionDetails is read only inside the exercise-tap callback, so the hub's linked flag
 * follows the session as it is at tap time, not at composition.
 */
internal class ProgressDestination(
    private val mainActivity: MainActivity,
    private val navController: NavHostController,
    private val activeSessionDetails: State<WorkoutSessionWithDetails?>,
    private val openHubState: MutableState<Triple<String, ExerciseHubTab, Boolean>?>
) {
    /**
     * scope and entry are not used. All navigation goes through the injected navController.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Exercise taps open the hub on the PROGRESS tab, linked only while a session is active.
        // Session taps push the "run_detail/<runId>" route.
        ProgressScreen(
            viewModel = mainActivity.viewModel,
            onBack = { navController.popBackStack() },
            onOpenExercise = { exercise ->
                MainActivity.openHub(openHubState = openHubState, title = exercise.name, tab = ExerciseHubTab.PROGRESS, isLinked = activeSessionDetails.value != null)
            },
            onOpenRunDetail = { runId ->
                navController.navigate("run_detail/$runId")
            }
        )
    }
}
