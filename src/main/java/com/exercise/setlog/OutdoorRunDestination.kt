/*
 * Renders the outdoor run screen and routes its exits. A saved run opens its detail page, and
 * switching to the treadmill opens the active workout. Both exits remove "outdoor_run" from the
 * back stack, so pressing back from either destination skips the run screen.
 */
package com.exercise.setlog

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.exercise.setlog.ui.screens.OutdoorRunScreen

/** Content of the "outdoor_run" destination; leaving for a run detail or the treadmill session drops "outdoor_run" from the back stack. */
class OutdoorRunDestination(
    private val activity:      MainActivity,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val viewModel = activity.viewModel
        OutdoorRunScreen(
            viewModel        = viewModel,
            onBack           = { navController.popBackStack() },
            onRunSaved       = { id ->
                navController.navigate("run_detail/$id") {
                    popUpTo("outdoor_run") { inclusive = true }
                }
            },
            onSwitchToTreadmill = {
                activity.viewModel.startTreadmillRunSession {
                    // The move to "active" sits in the callback given to startTreadmillRunSession,
                    // so it happens whenever the view model calls that callback.
                    navController.navigate("active") {
                        popUpTo("outdoor_run") { inclusive = true }
                    }
                }
            },
            onRequestLocationPermission = activity::requestLocationPermissions
        )
    }
}
