/*
 * Callback that pins the device's current GPS position to one gym. It calls the permission-request
 * callback first, then asks the view model to pin straight after, and reports the Boolean result
 * in a snackbar naming the gym on success.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.material3.SnackbarHostState
import com.exercise.setlog.data.model.LocationEntity
import com.exercise.setlog.ui.viewmodel.SetLogViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PinGpsAction(
    private val onRequestLocationPermission: () -> Unit,
    private val viewModel: SetLogViewModel,
    private val loc: LocationEntity,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : Function0<Unit> {
    override operator fun invoke() {
        onRequestLocationPermission.invoke()
        viewModel.pinCurrentGpsToGym(location = loc) { ok: Boolean ->
            scope.launch {
                snackbarHostState.showSnackbar(
                    message =
                        if (ok) "Pinned current GPS to ${loc.name}"
                        else "No GPS fix available yet — ensure location permission is granted"
                )
            }
        }
    }
}
