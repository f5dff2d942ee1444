/*
 * Navigation destination for the gyms screen. The screen works on the activity's view model, and
 * back pops the navigation stack.
 */
package com.exercise.setlog

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.exercise.setlog.ui.screens.GymsScreen

internal class GymsDestination(
    private val mainActivity: MainActivity,
    private val navController: NavHostController
) {
    /**
     * Called by the navigation host for this route. The animation scope and the back-stack entry
     * are accepted but never read.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // The permission request goes through the activity rather than being handled inside the
        // screen.
        GymsScreen(
            viewModel = mainActivity.viewModel,
            onBack = { navController.popBackStack() },
            onRequestLocationPermissions = { mainActivity.requestLocationPermissions() }
        )
    }
}
