/*
 * Pairs a place label string with its Coordinates value.
 */
package com.exercise.setlog.location

data class GeocodedPlace(
    val label: String,
    val coordinates: Coordinates
)
