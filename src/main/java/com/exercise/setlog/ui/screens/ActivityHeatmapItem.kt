package com.exercise.setlog.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.exercise.setlog.data.model.RoutineWithItems
import com.exercise.setlog.domain.ActivityHeatmapData
import com.exercise.setlog.domain.WeeklyGoalType
import com.exercise.setlog.domain.WeeklyStripChip
import com.exercise.setlog.ui.components.ActivityHeatmapCard
import java.time.LocalDate

private class ActivityHeatmapItem(
    private val data: ActivityHeatmapData,
    private val stripChips: List<WeeklyStripChip>,
    private val routinesById: Map<String, RoutineWithItems>,
    private val activeChipFilter: WeeklyStripChip?,
    private val onOpenProgress: () -> Unit,
    private val selectedActivityDate: MutableState<LocalDate?>,
    private val selectedChipFilterId: MutableState<String?>,
    private val weeklyGoalsPresetType: MutableState<WeeklyGoalType?>,
    private val showWeeklyGoalsSheet: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val data = data
        val stripChips = stripChips
        val routinesById = routinesById
        val activeChipFilter = activeChipFilter
        val onOpenProgress = onOpenProgress
        val selectedActivityDate = selectedActivityDate
        val selectedChipFilterId = selectedChipFilterId
        val weeklyGoalsPresetType = weeklyGoalsPresetType
        val showWeeklyGoalsSheet = showWeeklyGoalsSheet
        with(scope) {
        val selectedActDate = selectedActivityDate.value
        // Remembered without keys, so these lambdas keep the first state holders they captured.
        val onDateSelected = remember { { date: LocalDate -> selectedActivityDate.value = date } }
        // The toggle compares against selectedChipFilterId, while the highlighted chip comes from
        // activeChipFilter.
        val onChipSelected = remember {
            { chip: WeeklyStripChip ->
                // Tapping the already selected chip clears the filter
                selectedChipFilterId.value = if (selectedChipFilterId.value == chip.id) null else chip.id
                // Any chip change drops the selected date, so it never carries over to another
                // filter.
                selectedActivityDate.value = null
            }
        }
        // The preset is cleared first so the sheet opens without a goal type left from an earlier
        // open.
        val onWeeklyGoals = remember { { weeklyGoalsPresetType.value = null; showWeeklyGoalsSheet.value = true } }
        ActivityHeatmapCard(
            data = data,
            stripChips = stripChips,
            routinesById = routinesById,
            date = selectedActDate,
            onDateSelected = onDateSelected,
            activeChipId = activeChipFilter?.id,
            onChipSelected = onChipSelected,
            onWeeklyGoals = onWeeklyGoals,
            onOpenProgress = onOpenProgress,
            modifier = Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 10.dp),
        )
        }
    }
}
