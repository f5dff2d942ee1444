/*
 * Pairs a stored location with its distance in metres.
 */
package com.exercise.setlog.location

import com.exercise.setlog.data.model.LocationEntity

data class LocationMatch(
    val location: LocationEntity,
    val distanceMeters: Float
)
