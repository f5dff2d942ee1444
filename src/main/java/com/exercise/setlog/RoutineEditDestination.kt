/*
 * Shows the routine builder in edit mode for the route's routineId argument, using the activity's
 * shared view model; back and save both just pop the back stack.
 */
package com.exercise.setlog

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.exercise.setlog.ui.screens.RoutineBuilderScreen

/**
 * 루틴 편집 화면 컴포저블. 실제 내용은 RoutineBuilderScreen 이 담당.
 */
@Composable
fun AnimatedContentScope.RoutineEditDestination(
    activity: MainActivity,
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // Null when the entry has no arguments or no "routineId" string, and that null is passed on as
    // editRoutineId.
    val routineId = backStackEntry.arguments?.getString("routineId")
    val viewModel = activity.viewModel
    RoutineBuilderScreen(
        viewModel = viewModel,
        editRoutineId = routineId,
        onBack = remember(navController) { { navController.popBackStack() } },
        onSaved = remember(navController) { { _: String -> navController.popBackStack() } },
    )
}
