/*
 * Radius callback bound to one gym: each Float it receives goes, with that LocationEntity, to
 * viewModel.updateGymRadius.
 */
package com.exercise.setlog.ui.screens

import com.exercise.setlog.data.model.LocationEntity
import com.exercise.setlog.ui.viewmodel.SetLogViewModel

class GymRadiusChangeAction(private val viewModel: SetLogViewModel, private val loc: LocationEntity) :
    Function1<Float, Unit> {
    override operator fun invoke(radius: Float) = viewModel.updateGymRadius(loc, radius)
}
