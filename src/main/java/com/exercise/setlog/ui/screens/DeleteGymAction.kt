/*
 * Zero-argument callback bound to one LocationEntity; invoking it asks the view model to delete
 * that gym.
 */
package com.exercise.setlog.ui.screens

import com.exercise.setlog.data.model.LocationEntity
import com.exercise.setlog.ui.viewmodel.SetLogViewModel

class DeleteGymAction(private val viewModel: SetLogViewModel, private val loc: LocationEntity) :
    Function0<Unit> {
    override operator fun invoke() = viewModel.deleteGym(loc)
}
