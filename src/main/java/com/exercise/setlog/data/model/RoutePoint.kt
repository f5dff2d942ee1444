/*
 * Describes one serializable, timestamped route sample with latitude and longitude.
 */
package com.exercise.setlog.data.model

import kotlinx.serialization.Serializable

/**
 * Altitude and speed default to null, so decoding accepts input without them.
 */
@Serializable
data class RoutePoint(
    val lat: Double,
    val lon: Double,
    val altitudeMeters: Double? = null,
    val timestampMs: Long,
    val speedMps: Float? = null
)
