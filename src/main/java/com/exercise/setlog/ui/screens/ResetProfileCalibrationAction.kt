/*
 * Callback bound to one equipment profile; invoking it asks the view model to reset that profile's
 * calibration, passing the whole EquipmentProfileEntity.
 */
package com.exercise.setlog.ui.screens

import com.exercise.setlog.data.model.EquipmentProfileEntity
import com.exercise.setlog.ui.viewmodel.SetLogViewModel

class ResetProfileCalibrationAction(
    private val viewModel: SetLogViewModel,
    private val profile: EquipmentProfileEntity,
) : Function0<Unit> {
    override operator fun invoke() = viewModel.resetEquipmentProfileCalibration(profile = profile)
}
