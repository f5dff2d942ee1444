/*
 * Zero-argument callback that marks its LocationEntity as the one being edited by writing it into
 * the shared state.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.runtime.MutableState
import com.exercise.setlog.data.model.LocationEntity

class EditGymAction(private val loc: LocationEntity, private val locationBeingEdited: MutableState<LocationEntity?>) :
    Function0<Unit> {
    override operator fun invoke() {
        locationBeingEdited.value = loc
    }
}
