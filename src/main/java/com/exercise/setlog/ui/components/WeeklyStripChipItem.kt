package com.exercise.setlog.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.exercise.setlog.domain.WeeklyStripChip

/**
 * Builds item content by index, so every index passed in must be within items.
 */
private fun WeeklyStripChipItem(
    items: List<WeeklyStripChip>,
    selectedChipId: String?,
    onToggleChipFilter: (WeeklyStripChip) -> Unit,
    onOpenGoals: () -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val chip = items[index]
    val goal = chip.goalProgress
    val isSelected = chip.id == selectedChipId
    if (goal != null) {
        WeeklyGoalChip(
            goal = goal,
            isSelected = isSelected,
            onClick = { onToggleChipFilter(chip) },
            onOpenGoals = onOpenGoals,
        )
    } else {
        PassiveSummaryChip(
            chip = chip,
            isSelected = isSelected,
            onClick = { onToggleChipFilter(chip) },
            onOpenGoals = onOpenGoals,
        )
    }
}
