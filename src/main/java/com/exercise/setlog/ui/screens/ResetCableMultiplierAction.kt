/*
 * Callback that sets one gym's cable multiplier back to 1.0, passing only the gym's id to the view
 * model.
 */
package com.exercise.setlog.ui.screens

import com.exercise.setlog.data.model.LocationEntity
import com.exercise.setlog.ui.viewmodel.SetLogViewModel

class ResetCableMultiplierAction(private val viewModel: SetLogViewModel, private val loc: LocationEntity) :
    Function0<Unit> {
    override operator fun invoke() =
        viewModel.updateGymCableMultiplier(locationId = loc.id, multiplier = 1.0)
}
