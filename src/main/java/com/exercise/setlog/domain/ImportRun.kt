/*
 * Describes one run to import in a kotlinx.serialization format; only date, distance and duration
 * are required, and every other field defaults.
 */
package com.exercise.setlog.domain

import kotlinx.serialization.Serializable

/**
 * With default encoding settings, fields omitted from the input take these defaults, so isOutdoor
 * becomes true when absent.
 */
@Serializable
data class ImportRun(
    val date: String,
    val time: String? = null,
    val title: String? = null,
    val isOutdoor: Boolean = true,
    val distanceMiles: Double,
    val durationSeconds: Int,
    val elevationGainFeet: Double? = null,
    val avgHeartRateBpm: Int? = null,
    val maxHeartRateBpm: Int? = null,
    val calories: Int? = null,
    val notes: String? = null,
)
