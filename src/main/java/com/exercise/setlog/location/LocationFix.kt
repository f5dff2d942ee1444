/*
 * Holds one position reading: its coordinates, accuracy in metres and time.
 */
package com.exercise.setlog.location

data class LocationFix(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float,
    val timestampMs: Long
)
