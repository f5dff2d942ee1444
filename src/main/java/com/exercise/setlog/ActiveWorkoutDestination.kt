/*
 * Renders the active workout screen and maps its callbacks onto back-stack moves, using the view
 * model held by the activity. Finishing pops down to "home", and form analysis is opened by
 * writing a request into the shared openHubState rather than through navController.
 */
package com.exercise.setlog

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.exercise.setlog.ui.screens.ActiveWorkoutScreen
import com.exercise.setlog.ui.screens.ExerciseHubTab

/** Content of the "active" destination; finishing returns to "home". */
class ActiveWorkoutDestination(
    private val activity:      MainActivity,
    private val navController: NavHostController,
    private val openHubState:  MutableState<Triple<String, ExerciseHubTab, Boolean>?>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val viewModel = activity.viewModel
        // Finish keeps "home" itself (inclusive = false), so every entry above it, this screen
        // included, is removed. An outdoor run opened with fromActive true also pops "active", so
        // pressing back from the run skips this screen.
        ActiveWorkoutScreen(
            viewModel          = viewModel,
            onBack             = { navController.popBackStack() },
            onFinish           = { navController.popBackStack("home", inclusive = false) },
            onOpenFormAnalysis = { ex -> MainActivity.openHub(openHubState, ex, ExerciseHubTab.FORM, true) },
            onOpenOutdoorRun   = { fromActive ->
                navController.navigate("outdoor_run") {
                    // When coming from the active workout, drop it from the back stack
                    if (fromActive) popUpTo("active") { inclusive = true }
                }
            },
            onManageGyms       = { navController.navigate("gyms") },
            onRequestLocationPermission = activity::requestLocationPermissions
        )
    }
}
