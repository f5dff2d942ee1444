/*
 * Gathers everything the home feed shows at once: feed rows, the activity heatmap, weekly goal
 * progress, strip chips, and routines keyed by id.
 */
package com.exercise.setlog.ui.viewmodel

import com.exercise.setlog.data.model.RoutineWithItems
import com.exercise.setlog.domain.ActivityHeatmapData
import com.exercise.setlog.domain.WeeklyGoalProgress
import com.exercise.setlog.domain.WeeklyStripChip

data class HomeFeedSnapshot(
    val rows: List<HomeFeedRowUiModel> = emptyList(),
    val heatmapData: ActivityHeatmapData = ActivityHeatmapData(emptyList(), emptyList(), 0, 0),
    val weeklyGoalProgress: List<WeeklyGoalProgress> = emptyList(),
    val stripChips: List<WeeklyStripChip> = emptyList(),
    val routinesById: Map<String, RoutineWithItems> = emptyMap()
)
