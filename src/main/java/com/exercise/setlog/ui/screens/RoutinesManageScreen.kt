/*
 * Shows the routines from the view model's recommendation as a lazy list inside a scaffold whose
 * top bar holds the back and new-routine actions. Rows come from the recommendation's allProgress
 * list in the order it is given, and the exercises flow is turned into an id map that each row
 * receives. When that list is empty, a single empty-state item is shown in place of the rows.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.exercise.setlog.ui.theme.BgDark
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.viewmodel.SetLogViewModel

/**
 * The routine list in priority order, with the recommended routine badged. Rows move up and down,
 * open the editor, and "New" starts a routine.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoutinesManageScreen(
    viewModel: SetLogViewModel,
    onBack: () -> Unit,
    onNewRoutine: () -> Unit,
    onEditRoutine: (String) -> Unit,
) {
    val recommendation by viewModel.routineRecommendation.collectAsState()
    val exercises by viewModel.exercises.collectAsState()
    // Rebuilt only when the exercises list changes, so the lookup map is not recomputed on every
    // recomposition; associateBy keeps the last exercise when two share an id.
    val exercisesById = remember(exercises) { exercises.associateBy { it.id } }
    // Row order is taken as given from allProgress; nothing on this screen sorts it.
    val list = recommendation.allProgress

    Scaffold(
        containerColor = BgDark,
        topBar = {
            TopAppBar(
                title = { Text("Routines", color = TextPrimary) },
                navigationIcon = { RoutinesManageNavigationIcon(onBack).invoke() },
                actions = { RoutinesManageActions(onNewRoutine).invoke(this) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = BgDark,
                    navigationIconContentColor = TextPrimary,
                ),
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The empty state takes the place of all rows, so the list never shows rows and the
            // empty item together.
            if (list.isEmpty()) {
                // A fixed key keeps the empty item distinct from routine rows, whose keys are
                // routine ids.
                item(key = "empty") { RoutinesEmptyStateItem(onNewRoutine).invoke(this) }
            } else {
                // Each row is keyed by its routine id, so Compose keeps a row's state with its
                // routine when rows move; LazyColumn rejects duplicate keys, so every routine in
                // the list must have a distinct id.
                items(list.size, key = { list[it].routineWithItems.routine.id }) { index ->
                    RoutineListItemContent(index, list, onEditRoutine, exercisesById, list, viewModel)
                }
            }
        }
    }
}
