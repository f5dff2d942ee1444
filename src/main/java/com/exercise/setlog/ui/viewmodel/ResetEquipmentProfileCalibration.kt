/*
 * Resets a profile's calibration to a multiplier of 1.0 and an offset of 0 lbs, and keeps the
 * machine name, weight step and settings.
 */
package com.exercise.setlog.ui.viewmodel

import com.exercise.setlog.data.model.EquipmentProfileEntity

internal suspend fun resetEquipmentProfileCalibration(profile: EquipmentProfileEntity, model: SetLogViewModel) {
            if (profile.settings.isNotEmpty() || profile.machineName.isNotBlank()) {
                model.repo.saveEquipmentProfile(
                    exerciseId = profile.exerciseId,
                    locationId = profile.locationId,
                    machineName = profile.machineName,
                    weightMultiplier = 1.0,
                    weightOffsetLbs = 0.0,
                    weightStep = profile.weightStep,
                    settings = profile.settings,
                )
            } else {
                // With no settings and a blank machine name, the profile is deleted instead of
                // being kept with the default calibration.
                model.repo.deleteEquipmentProfile(profile)
            }
}
