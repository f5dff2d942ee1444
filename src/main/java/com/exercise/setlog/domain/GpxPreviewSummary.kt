/*
 * Counts of added and skipped imports alongside the preview rows.
 */
package com.exercise.setlog.domain

data class GpxPreviewSummary(
    val added: Int,
    val skipped: Int,
    val items: List<GpxPreviewItem>,
)
