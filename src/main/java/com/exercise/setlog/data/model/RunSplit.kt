/*
 * Holds one serializable split of a run, where elevation defaults to zero and heart rate may be
 * absent.
 */
package com.exercise.setlog.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RunSplit(
    val splitIndex: Int,
    val distanceMiles: Double,
    val durationSeconds: Int,
    val elevationDeltaFeet: Double = 0.0,
    val avgHeartRateBpm: Int? = null
)
