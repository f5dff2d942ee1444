/*
 * Four GPS status values for the home screen, from idle through updating to unavailable.
 */
package com.exercise.setlog.ui.viewmodel

enum class HomeGpsStatus {
    IDLE,
    UPDATING,
    RESOLVED_OTHER,
    UNAVAILABLE
}
