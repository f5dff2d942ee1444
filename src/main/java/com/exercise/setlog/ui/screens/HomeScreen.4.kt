package com.exercise.setlog.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.exercise.setlog.companion.DesktopCompanionState
import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.LocationEntity
import com.exercise.setlog.data.model.RoutineWithItems
import com.exercise.setlog.data.model.WorkoutSessionEntity
import com.exercise.setlog.domain.RoutineRecommendation
import com.exercise.setlog.domain.WeeklyGoalType
import com.exercise.setlog.location.Coordinates
import com.exercise.setlog.location.GeocodedPlace
import com.exercise.setlog.location.LocationInferenceHelper
import com.exercise.setlog.running.RunTrackerSnapshot
import com.exercise.setlog.timer.RestTimerSnapshot
import com.exercise.setlog.ui.viewmodel.HomeFeedSnapshot
import com.exercise.setlog.ui.viewmodel.HomeGpsStatus
import com.exercise.setlog.ui.viewmodel.HomeRoutineSelection
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These helpers only read or write the state's value; they hold no logic of their own.
 */
private fun homeLocations(state: State<List<LocationEntity>>): List<LocationEntity> = state.value
private fun homeFeed(state: State<HomeFeedSnapshot>): HomeFeedSnapshot = state.value
private fun homeActiveWorkout(state: State<WorkoutSessionEntity?>): WorkoutSessionEntity? = state.value
private fun homeTextValue(state: State<String>): String = state.value
private fun homeFlagValue(state: State<Boolean>): Boolean = state.value
private fun homeGpsStatus(state: State<HomeGpsStatus>): HomeGpsStatus = state.value
private fun homeRecommendation(state: State<RoutineRecommendation>): RoutineRecommendation = state.value
private fun homeRoutines(state: State<List<RoutineWithItems>>): List<RoutineWithItems> = state.value
private fun homeRoutineSelection(state: State<HomeRoutineSelection>): HomeRoutineSelection = state.value
private fun homeCompanionState(state: State<DesktopCompanionState>): DesktopCompanionState = state.value
private fun setWeeklyGoalType(state: MutableState<WeeklyGoalType>, value: WeeklyGoalType) { state.value = value }
private fun setSelectedDate(state: MutableState<LocalDate>, value: LocalDate) { state.value = value }
private fun setHomeText(state: MutableState<String>, value: String) { state.value = value }
private fun homeExercises(state: State<List<ExerciseEntity>>): List<ExerciseEntity> = state.value
private fun runTrackerSnapshot(state: State<RunTrackerSnapshot>): RunTrackerSnapshot = state.value
private fun restTimerSnapshot(state: State<RestTimerSnapshot>): RestTimerSnapshot = state.value

private fun nameText(state: MutableState<String>): String = state.value
private fun setNameText(state: MutableState<String>, value: String) { state.value = value }
private fun useCurrentLocation(state: MutableState<Boolean>): Boolean = state.value
private fun setUseCurrentLocation(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun addressText(state: MutableState<String>): String = state.value
private fun setAddressText(state: MutableState<String>, value: String) { state.value = value }
private fun isSearching(state: MutableState<Boolean>): Boolean = state.value
private fun setSearching(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun searchResults(state: MutableState<List<GeocodedPlace>>): List<GeocodedPlace> = state.value
private fun setSearchResults(state: MutableState<List<GeocodedPlace>>, value: List<GeocodedPlace>) { state.value = value }
private fun searchErrorText(state: MutableState<String?>): String? = state.value
private fun setSearchError(state: MutableState<String?>, value: String?) { state.value = value }
private fun selectedCoordinates(state: MutableState<Coordinates?>): Coordinates? = state.value
private fun setSelectedCoordinates(state: MutableState<Coordinates?>, value: Coordinates?) { state.value = value }
private fun selectedLabel(state: MutableState<String?>): String? = state.value
private fun setSelectedLabel(state: MutableState<String?>, value: String?) { state.value = value }

// Pasted "lat, lng" text is used directly; otherwise the address is geocoded and a single
// match is selected (and saved right away when forceSave is set).
private fun runAddressSearch(
    forceSave: Boolean = false,
    addressState: MutableState<String>,
    selectedCoords: MutableState<Coordinates?>,
    selectedLabelState: MutableState<String?>,
    searchError: MutableState<String?>,
    results: MutableState<List<GeocodedPlace>>,
    searching: MutableState<Boolean>,
    scope: CoroutineScope,
    onLookupAddress: suspend (String) -> List<GeocodedPlace>,
    nameState: MutableState<String>,
    onAddLocation: (String, Boolean, Coordinates?) -> Unit
) {
    // Pasted "lat, lng" text skips geocoding entirely. The label is cleared because no place name
    // backs these coordinates.
    val directCoordinates = LocationInferenceHelper.parseCoordinates(addressText(addressState))
    if (directCoordinates != null) {
        setSelectedCoordinates(selectedCoords, directCoordinates)
        setSelectedLabel(selectedLabelState, null)
        setSearchResults(results, emptyList())
        setSearchError(searchError, null)
        // The name is checked again here because this path can be reached with forceSave from a
        // caller other than the dialog's save.
        if (forceSave && nameText(nameState).isNotBlank()) {
            onAddLocation(
                nameText(nameState).trim(),
                false,
                directCoordinates
            )
        }
        // Returning here keeps parsed coordinates from also being sent to the geocoder.
        return
    }

    // A blank address changes no state and launches no coroutine.
    if (addressText(addressState).isBlank()) return

    scope.launch {
        // The old error is cleared before the lookup so a stale message is not shown beside new
        // results.
        setSearching(searching, true)
        setSearchError(searchError, null)
        // The address and, below, the name are read again when the coroutine runs, so edits made
        // before or during the lookup affect what is searched and saved.
        val matches = onLookupAddress(addressText(addressState).trim())
        setSearching(searching, false)
        setSearchResults(results, matches)
        if (matches.isEmpty()) {
            setSearchError(
                searchError,
                "No matching address found. Try street + city, paste lat, lng, or clear the address to save without one."
            )
        } else if (matches.size == 1) {
            // Only a single match is auto-selected. With several, the results list is shown but
            // the selected coordinates and label keep their earlier values.
            setSelectedCoordinates(selectedCoords, matches.first().coordinates)
            setSelectedLabel(selectedLabelState, matches.first().label)
            if (forceSave && nameText(nameState).isNotBlank()) {
                onAddLocation(
                    nameText(nameState).trim(),
                    false,
                    matches.first().coordinates
                )
            }
        }
    }
}

// Saves the gym with the current location, the chosen coordinates, a geocoded address, or no location.
private fun saveGymFromDialog(
    nameState: MutableState<String>,
    useCurrentLocationState: MutableState<Boolean>,
    addressState: MutableState<String>,
    selectedCoords: MutableState<Coordinates?>,
    selectedLabelState: MutableState<String?>,
    searchError: MutableState<String?>,
    results: MutableState<List<GeocodedPlace>>,
    searching: MutableState<Boolean>,
    scope: CoroutineScope,
    onLookupAddress: suspend (String) -> List<GeocodedPlace>,
    onAddLocation: (String, Boolean, Coordinates?) -> Unit,
    coordinates: Coordinates?
) {
    // A blank name stops the save before any branch, so no geocoding lookup starts.
    if (nameText(nameState).isBlank()) return
    // Order decides precedence: the current-location flag beats explicit coordinates, which beat
    // the address text. With none of them, the gym is saved with no location.
    when {
        useCurrentLocation(useCurrentLocationState) -> onAddLocation(nameText(nameState).trim(), true, null)
        // Coordinates already chosen are saved as they are; the address text is not looked up
        // again.
        coordinates != null -> onAddLocation(nameText(nameState).trim(), false, coordinates)
        // The save moves into the async lookup and happens only if exactly one match comes back.
        // With zero or several matches, nothing is saved on this call and the user must act again.
        addressText(addressState).isNotBlank() -> runAddressSearch(
            forceSave = true,
            addressState = addressState,
            selectedCoords = selectedCoords,
            selectedLabelState = selectedLabelState,
            searchError = searchError,
            results = results,
            searching = searching,
            scope = scope,
            onLookupAddress = onLookupAddress,
            nameState = nameState,
            onAddLocation = onAddLocation
        )
        else -> onAddLocation(nameText(nameState).trim(), false, null)
    }
}
