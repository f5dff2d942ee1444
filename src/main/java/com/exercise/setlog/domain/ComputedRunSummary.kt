/*
 * Run totals in miles, moving seconds and feet of gain and loss, with split rows.
 */
package com.exercise.setlog.domain

import com.exercise.setlog.data.model.RunSplit

data class ComputedRunSummary(
    val distanceMiles: Double,
    val movingDurationSeconds: Int,
    val elevationGainFeet: Double,
    val elevationLossFeet: Double,
    val splits: List<RunSplit>,
)
