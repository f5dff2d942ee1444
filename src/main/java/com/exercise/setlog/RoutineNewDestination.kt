/*
 * Shows the routine builder with no routine id, so it builds a new routine; on save, the new id
 * becomes the home routine selection before the screen pops back.
 */
package com.exercise.setlog

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.exercise.setlog.ui.screens.RoutineBuilderScreen
import com.exercise.setlog.ui.viewmodel.HomeRoutineSelection

/**
 * 루틴 생성 화면 컴포저블. 실제 내용은 RoutineBuilderScreen 이 담당.
 */
@Composable
fun AnimatedContentScope.RoutineNewDestination(
    activity: MainActivity,
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    val viewModel = activity.viewModel
    RoutineBuilderScreen(
        viewModel = viewModel,
        editRoutineId = null,
        onBack = remember(navController) { { navController.popBackStack() } },
        onSaved = remember(activity, navController) { { savedId: String ->
            // 저장된 루틴을 홈 선택으로 즉시 적용
            activity.viewModel.selectHomeRoutine(HomeRoutineSelection.Specific(savedId))
            // The pop comes after the selection call, so the home choice is requested before this
            // screen is left.
            navController.popBackStack()
        } },
    )
}
