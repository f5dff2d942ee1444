/*
 * Saves a location's new coordinates and radius, then returns the count from reconciling unknown
 * sessions against the updated location.
 */
package com.exercise.setlog.data.repository

import com.exercise.setlog.data.model.LocationEntity

internal suspend fun WorkoutRepository.updateLocationCoordinatesAndRecover(
    location: LocationEntity,
    lat: Double?,
    lon: Double?,
    radiusMeters: Float
): Int {
    val updated = location.copy(
        latitude = lat,
        longitude = lon,
        radiusMeters = radiusMeters,
        updatedAt = System.currentTimeMillis()
    )
    dao.upsertLocation(updated)
    return reconcileUnknownSessionsForLocation(updated)
}
