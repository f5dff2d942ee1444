package com.exercise.setlog

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.exercise.setlog.ui.screens.RoutinesManageScreen

/**
 * 루틴 관리 화면 컴포저블. 실제 내용은 RoutinesManageScreen 이 담당.
 */
@Composable
fun AnimatedContentScope.RoutinesManageDestination(
    activity: MainActivity,
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // The view model is read from the activity, so this screen shares state with the other routine
    // destinations.
    val viewModel = activity.viewModel
    // The route strings must match those registered in the navigation graph. The edit route
    // carries the routine id as its path segment.
    RoutinesManageScreen(
        // remember(navController) 로 감싸 recomposition 시 새 람다 할당 방지.
        // navController 가 바뀌면 람다를 다시 만든다.
        viewModel = viewModel,
        onBack = remember(navController) { { navController.popBackStack() } },
        onNewRoutine = remember(navController) { { navController.navigate("routine_new") } },
        onEditRoutine = remember(navController) { { id: String -> navController.navigate("routine_edit/" + id) } },
    )
}
