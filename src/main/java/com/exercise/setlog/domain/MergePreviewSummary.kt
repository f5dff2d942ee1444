/*
 * Immutable merge preview: detected format, expected add and skip counts, gyms and exercises it
 * would create, plus warnings.
 */
package com.exercise.setlog.domain

data class MergePreviewSummary(
    val formatDetected: String,
    val sessionsAdded: Int,
    val sessionsSkippedDuplicates: Int,
    val setsAdded: Int,
    val runsAdded: Int,
    val runsSkippedDuplicates: Int,
    val wouldCreateGyms: List<String>,
    val wouldCreateExercises: List<String>,
    val warnings: List<String>
)
