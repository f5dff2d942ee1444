package com.exercise.setlog.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.ExerciseUsageStat
import com.exercise.setlog.domain.MuscleGroup
import com.exercise.setlog.ui.theme.bgDark
import kotlin.collections.emptySet

// ── Full-height fuzzy exercise search dialog ───────────────────────────────────
// Hosts the search content in a full-screen dialog over the dark background.
@Composable
fun FuzzyExerciseSearchSheet(
    exercises: List<ExerciseEntity>,
    usageStats: Map<String, ExerciseUsageStat>,
    onDismiss: () -> Unit,
    onSelectExisting: (ExerciseEntity) -> Unit,
    onCreateNew: (String, ExerciseType) -> Unit,
    onOpenGuide: ((ExerciseEntity) -> Unit)? = null,
    initialMuscleFilter: MuscleGroup? = null,
    currentGymName: String? = null,
    doneTodayExerciseIds: Set<String> = emptySet()
) {
    // With decorFitsSystemWindows false the dialog draws behind the system bars, so the Box below
    // must apply the insets itself.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,  // full width
            decorFitsSystemWindows = false    // insets are handled by the content padding
        )
    ) {
        // Box fills the full dialog
        val noFiltersActive = initialMuscleFilter == null && !usageStats.values.any { it.totalCount > 0 }
        // Background comes before the inset paddings so the dark fill also covers the status bar,
        // navigation bar and keyboard areas, while the content is kept clear of them; imePadding
        // lets the content shrink above an open keyboard.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(bgDark)
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding(),
            contentAlignment = Alignment.TopStart
        ) {
            // An empty usageStats map, or one whose entries all have totalCount 0, counts as no
            // history, so recent-first sorting is on whenever initialMuscleFilter is also null.
            FuzzyExerciseSearchContent(
                exercises = exercises,
                usageStats = usageStats,
                onDismiss = onDismiss,
                onSelectExisting = onSelectExisting,
                onCreateNew = onCreateNew,
                onOpenGuide = onOpenGuide,
                initialMuscleFilter = initialMuscleFilter,
                currentGymName = currentGymName,
                doneTodayExerciseIds = doneTodayExerciseIds,
                // Recent-first only when there is no muscle filter and no usage history
                initialSortMostRecentFirst = noFiltersActive
            )
        }
    }
}
