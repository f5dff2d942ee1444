/*
 * Shows one past workout session, keyed by the "sessionId" navigation argument. Its callbacks push
 * a run detail or the gyms screen onto the back stack. Opening an exercise writes a request with
 * the PROGRESS tab into the shared openHubState instead of navigating, and the third value is
 * false here but true for form analysis from the active workout.
 */
package com.exercise.setlog

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.exercise.setlog.ui.screens.ExerciseHubTab
import com.exercise.setlog.ui.screens.WorkoutDetailScreen

/** Content of the workout detail destination; the session id comes from the "sessionId" argument. */
class WorkoutDetailDestination(
    private val activity:      MainActivity,
    private val navController: NavHostController,
    private val openHubState:  MutableState<Triple<String, ExerciseHubTab, Boolean>?>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing argument becomes an empty string, never null.
        val sessionId = backStackEntry.arguments?.getString("sessionId").orEmpty()
        val viewModel = activity.viewModel
        WorkoutDetailScreen(
            viewModel             = viewModel,
            sessionId             = sessionId,
            onBack                = { navController.popBackStack() },
            onNavigateToRunDetail = { runId -> navController.navigate("run_detail/$runId") },
            onOpenExercise        = { ex -> MainActivity.openHub(openHubState, ex.name, ExerciseHubTab.PROGRESS, false) },
            onManageGyms          = { navController.navigate("gyms") },
            onRequestLocationPermission = activity::requestLocationPermissions
        )
    }
}
