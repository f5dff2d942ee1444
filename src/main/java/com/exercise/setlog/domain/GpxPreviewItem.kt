/*
 * One row of a GPX import preview: a name and a status, with run details that default to null.
 */
package com.exercise.setlog.domain

data class GpxPreviewItem(
    val name: String,
    val status: String,
    val date: String? = null,
    val title: String? = null,
    val distanceMiles: Double? = null,
    val durationSeconds: Int? = null,
    val avgHeartRateBpm: Int? = null,
)
