/*
 * Immutable counts of what a merge import added, skipped as duplicates, or merged.
 */
package com.exercise.setlog.domain

data class MergeImportSummary(
    val sessionsAdded: Int,
    val sessionsSkippedDuplicates: Int,
    val setsAdded: Int,
    val runsAdded: Int,
    val runsSkippedDuplicates: Int,
    val profilesMerged: Int
)
