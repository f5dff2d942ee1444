package com.exercise.setlog.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.exercise.setlog.data.model.EquipmentProfileEntity
import com.exercise.setlog.data.model.LocationEntity
import com.exercise.setlog.ui.viewmodel.SetLogViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Lists saved locations as cards, or a single empty-state card when there are none. Each card
 * action passes that location's id to the view model.
 */
@Composable
private fun GymsScreenContent(
    padding: PaddingValues,
    locations: State<List<LocationEntity>>,
    viewModel: SetLogViewModel,
    onRequestLocationPermission: () -> Unit,
    scope: CoroutineScope,
    allProfiles: State<List<EquipmentProfileEntity>>,
    exerciseNameById: Map<String, String>,
    showAddDialog: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    locationBeingEdited: MutableState<LocationEntity?>,
) {
    // Scaffold padding is applied first, then the navigation bar inset, so the last card can
    // scroll clear of the system bar.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .navigationBarsPadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        val gymsList = locations.value
        if (gymsList.isEmpty()) {
            // A fixed key is enough here because this is the only item in this branch, so it
            // cannot clash with location ids.
            item(key = "empty_gyms_card") {
                EmptyStateCard(
                    title = "No locations saved yet",
                    body = "Add a gym, home, or any place where you exercise. " +
                        "Setlog can auto-switch your active equipment profile when you " +
                        "open the app at one of your saved locations.",
                    ctaLabel = "Add a location",
                    onCta = { showAddDialog.value = true },
                )
            }
        } else {
            // Keying by id keeps each card's state with its location when the list changes. Ids
            // must be unique, since lazy list keys may not repeat.
            items(
                items = locations.value,
                key = { it.id },
            ) { loc ->
                GymCard(
                    loc = loc,
                    onUpdate = { newName, address ->
                        viewModel.updateLocation(loc.id, newName, address.latitude, address.longitude)
                    },
                    onAddress = { onRequestLocationPermission() },
                    onGeofence = { onRequestLocationPermission() },
                    onClearAddress = {
                        viewModel.clearLocationAddress(loc.id)
                        scope.launch {
                            // showSnackbar suspends until dismissed, so it runs in its own
                            // coroutine. The message does not wait on any result of the clear
                            // call.
                            snackbarHostState.showSnackbar("Cleared location for ${loc.name}")
                        }
                    },
                    onClearGeofence = {
                        viewModel.clearLocationGeofence(loc.id)
                        scope.launch {
                            snackbarHostState.showSnackbar("Removed geofence for ${loc.name}")
                        }
                    },
                    onDelete = { viewModel.deleteLocationCascade(loc.id) },
                    onSetDefault = { newProfileId ->
                        viewModel.setDefaultProfileForLocation(loc.id, newProfileId)
                    },
                    onToggleEnabled = { enabled ->
                        viewModel.toggleLocationEnabled(loc.id, enabled)
                    },
                    allProfiles = allProfiles.value,
                    exerciseNameById = exerciseNameById,
                    onShowCandidates = { profileId ->
                        scope.launch {
                            // This runs inside the launched coroutine, so the click returns at
                            // once and the count appears only after this returns.
                            val candidates = viewModel.computeProfileCandidates(
                                locationId = loc.id,
                                profileId = profileId,
                            )
                            // An empty result still shows a message, e.g. "Discovered 0
                            // pairing(s)".
                            snackbarHostState.showSnackbar(
                                "Discovered ${candidates.size} pairing(s) for " +
                                    "${loc.name}'s profile",
                            )
                        }
                    },
                    onEditLocation = { locationBeingEdited.value = loc },
                )
            }
        }
    }
}
