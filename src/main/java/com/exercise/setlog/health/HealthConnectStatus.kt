/*
 * Pairs Health Connect availability with whether its permissions have been granted.
 */
package com.exercise.setlog.health

data class HealthConnectStatus(
    val available: Boolean,
    val permissionsGranted: Boolean
)
