/*
 * Bundles one exercise's progress points, gym names and ready-made KPI strings with session and
 * set counts; deltaLabel may be null, while isPositiveDelta flags its direction.
 */
package com.exercise.setlog.domain

import com.exercise.setlog.data.model.ExerciseEntity

data class ExerciseProgressSummary(
    val exercise: ExerciseEntity,
    val points: List<ExerciseProgressPoint>,
    val availableGyms: List<String>,
    val bestSetLabel: String,
    val bestSetSubtitle: String,
    val secondaryKpiTitle: String,
    val secondaryKpiValue: String,
    val secondaryKpiSubtitle: String,
    val totalSessions: Int,
    val totalSets: Int,
    val deltaLabel: String?,
    val isPositiveDelta: Boolean
)
