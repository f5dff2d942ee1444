/*
 * Holds one imported run, keyed by its Health Connect ID, with distance in miles and elevation in
 * feet. Heart rate and calories may be null, the route is a list of points, and splits stay as a
 * JSON string.
 */
package com.exercise.setlog.health

import com.exercise.setlog.data.model.RoutePoint

data class ImportedHealthConnectRun(
    val healthConnectId: String,
    val isOutdoor: Boolean,
    val title: String,
    val startedAt: Long,
    val finishedAt: Long,
    val movingDurationSeconds: Int,
    val distanceMiles: Double,
    val elevationGainFeet: Double,
    val elevationLossFeet: Double,
    val avgHeartRateBpm: Int?,
    val maxHeartRateBpm: Int?,
    val calories: Int?,
    val routePoints: List<RoutePoint>,
    val splitsJson: String
)
