/*
 * Enumerates equipment kinds with display labels; only CABLE and MACHINE report supporting machine
 * calibration.
 */
package com.exercise.setlog.data.model

import kotlinx.serialization.Serializable

@Serializable
enum class EquipmentCategory(val label: String) {
    FREE_WEIGHT("Free Weight"),
    CABLE("Cable"),
    MACHINE("Machine"),
    BODYWEIGHT("Bodyweight"),
    CARDIO("Cardio");

    val supportsMachineCalibration: Boolean
        get() = this == CABLE || this == MACHINE
}
