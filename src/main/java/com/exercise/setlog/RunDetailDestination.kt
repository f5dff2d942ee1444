/*
 * Shows a single run's details. The run id comes from the back stack entry's arguments, and back
 * pops one entry.
 */
package com.exercise.setlog

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.exercise.setlog.ui.screens.RunDetailScreen

/** Content of the run detail destination; the run id comes from the "runId" argument. */
class RunDetailDestination(
    private val activity:      MainActivity,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing arguments bundle or "runId" key yields an empty string rather than null, so
        // RunDetailScreen always receives a non-null id.
        val runId = backStackEntry.arguments?.getString("runId").orEmpty()
        val viewModel = activity.viewModel
        RunDetailScreen(
            viewModel = viewModel,
            runId     = runId,
            onBack    = { navController.popBackStack() }
        )
    }
}
