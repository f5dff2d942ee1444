/*
 * Reports the result of saving a location on a snackbar, naming the location.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.material3.SnackbarHostState
import com.exercise.setlog.data.model.LocationEntity
import com.exercise.setlog.location.Coordinates

/** Shows whether the location's coordinates were saved or cleared. */
internal suspend fun saveLocationSnackbar(
    host: SnackbarHostState,
    coords: Coordinates?,
    loc: LocationEntity,
) {
    // A null coords picks the cleared message; showSnackbar suspends the caller until the snackbar
    // goes away.
    host.showSnackbar(if (coords != null) "Saved location for ${loc.name}" else "Cleared location for ${loc.name}")
}
