/*
 * Saves a gym pin through the repository, taking coordinates from the explicit value, else a fresh
 * GPS fix, else none. It then reports any recovered workouts, refreshes GPS inference and passes
 * the saved entity to the caller.
 */
package com.exercise.setlog.ui.viewmodel

import com.exercise.setlog.data.model.LocationEntity
import com.exercise.setlog.location.Coordinates
import com.exercise.setlog.location.LocationInferenceHelper

/**
 * Saves a location pin (create or update) and notifies about workouts recovered for it.
 */
suspend fun SetLogViewModel.addOrUpdateGymSuspend(
    explicitCoordinates: Coordinates?,
    useCurrentGps: Boolean,
    name: String,
    radiusMeters: Float,
    existingId: String?,
    onSaved: (LocationEntity) -> Unit
) {
    // Explicit coordinates win even when useCurrentGps is true; with neither, latitude and
    // longitude are saved as null.
    val coords = explicitCoordinates ?: if (useCurrentGps) {
        LocationInferenceHelper.getFreshPinCoordinates(app)
    } else {
        null
    }
    val (entity, recoveredCount) = repo.saveLocationAndRecover(
        name = name,
        latitude = coords?.latitude,
        longitude = coords?.longitude,
        radiusMeters = radiusMeters,
        existingId = existingId,
    )
    maybeNotifyRecoveredWorkouts(entity.name, recoveredCount)
    refreshGpsInference(false)
    onSaved(entity)
}
