/*
 * Shows a form sheet for adding a gym with a name, an optional street address or pasted "lat, lng"
 * text, and a switch to pin the current GPS position. All form values live in remembered state
 * objects that the main composable shares with saveQuickAddGym and runAddressSearch. The lookup
 * launches in the dialog's coroutine scope and writes its candidates, selection and error back
 * into that state, which recomposes the candidate list. On confirm, the form either starts a
 * lookup for an unresolved address or calls onSave. The view-model overload at the end connects
 * lookup and save to SetLogViewModel.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.exercise.setlog.data.model.LocationEntity
import com.exercise.setlog.location.Coordinates
import com.exercise.setlog.location.GeocodedPlace
import com.exercise.setlog.location.LocationInferenceHelper
import com.exercise.setlog.ui.components.SetLogFormSheet
import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.DangerCoral
import com.exercise.setlog.ui.theme.SurfaceElevated
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.theme.TextSecondary
import com.exercise.setlog.ui.viewmodel.SetLogViewModel
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * onSave receives the trimmed name, whether GPS pinning is on, and the resolved coordinates, or
 * null when pinning is on or no location was given. onLookupAddress is suspend, so it is only ever
 * called inside scope.launch.
 */
@Composable
fun QuickAddGymDialog(
    hasLocationPermission: Boolean,
    onRequestLocationPermission: () -> Unit,
    onLookupAddress: suspend (String) -> List<GeocodedPlace>,
    onDismiss: () -> Unit,
    onSave: (String, Boolean, Coordinates?) -> Unit
) {
    // These holders are plain remember state, so all typed text, candidates and selection reset
    // when the dialog leaves composition and is shown again.
    val name = remember { mutableStateOf("") }
    val pinGps = remember { mutableStateOf(false) }
    val addressQuery = remember { mutableStateOf("") }
    val searching = remember { mutableStateOf(false) }
    // A non-empty list drives the candidate picker below the address field, and the trailing icon
    // treats it as "results pending a choice".
    val results = remember { mutableStateOf<List<GeocodedPlace>>(emptyList()) }
    val searchError = remember { mutableStateOf<String?>(null) }
    // Set either by a lookup that returns exactly one match or by tapping a candidate. Every edit
    // of the address text clears both, so a stale pick is never saved for new text.
    val selectedCoords = remember { mutableStateOf<Coordinates?>(null) }
    val selectedLabel = remember { mutableStateOf<String?>(null) }
    // Lookups launched in this scope are cancelled when the dialog leaves composition, so a late
    // geocoder answer cannot write into a closed dialog.
    val scope = rememberCoroutineScope()
    // Keyed on the query text, so parsing reruns only when the text changes. A non-null value
    // means the text itself is a coordinate pair.
    val pastedCoords = remember(addressQuery.value) {
        LocationInferenceHelper.parseCoordinates(addressQuery.value)
    }
    // Pinned GPS overrides typed or picked coordinates.
    val resolvedCoords: Coordinates? = when {
        // Pinning wins even over typed coordinates, so the save then carries pin flag true and
        // null coordinates.
        pinGps.value -> null
        // Parsed text beats a picked candidate. For example, "40.7128, -74.0060" resolves to those
        // numbers directly, and no geocoding happens.
        pastedCoords != null -> pastedCoords
        else -> selectedCoords.value
    }

    // saveQuickAddGym runs during composition and returns the confirm lambda. Because it is
    // rebuilt on every recomposition, it captures the current resolvedCoords. Confirm is disabled
    // while the name is blank or a lookup is running, which also blocks double submits during a
    // search.
    SetLogFormSheet(
        title = "Add Gym",
        onDismiss = onDismiss,
        onConfirm = saveQuickAddGym(
            onSave = onSave,
            resolvedCoords = resolvedCoords,
            name = name,
            pinGps = pinGps,
            addressQuery = addressQuery,
            scope = scope,
            selectedCoords = selectedCoords,
            selectedLabel = selectedLabel,
            results = results,
            searchError = searchError,
            onLookupAddress = onLookupAddress,
            searching = searching
        ),
        confirmLabel = if (searching.value) "Looking up…" else "Save",
        confirmEnabled = name.value.isNotBlank() && !searching.value
    ) {
        // The name is stored untrimmed. Trimming happens only when it is handed to onSave.
        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it },
            label = { Text("Gym name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )

        // Hiding the field while GPS is pinned keeps its state, so switching the pin off brings
        // back the typed text and any candidates.
        if (!pinGps.value) {
            // The keyboard Search action and the trailing button both call runAddressSearch
            // without forceSave, so they only look up and select and never save.
            OutlinedTextField(
                value = addressQuery.value,
                onValueChange = {
                    addressQuery.value = it
                    searchError.value = null
                    selectedCoords.value = null
                    selectedLabel.value = null
                    // Pasted coordinates need no list of candidates.
                    if (LocationInferenceHelper.parseCoordinates(it) != null) {
                        // Old candidates are otherwise left visible until the next lookup replaces
                        // them. They are dropped only when the text already parses as coordinates.
                        results.value = emptyList()
                    }
                },
                label = { Text("Street address or lat, lng") },
                placeholder = { Text("e.g. 123 Example St, Springfield") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(
                    onSearch = {
                        runAddressSearch(
                            onSave,
                            scope,
                            addressQuery,
                            selectedCoords,
                            selectedLabel,
                            results,
                            searchError,
                            name,
                            onLookupAddress,
                            searching
                        )
                    }
                ),
                trailingIcon = {
                    addressSearchIcon(
                        pastedCoords = pastedCoords,
                        isSearching = searching.value,
                        hasQuery = addressQuery.value.isNotBlank(),
                        hasResults = results.value.isNotEmpty(),
                        hasSelected = selectedCoords.value != null,
                        onSearch = {
                            runAddressSearch(
                                onSave,
                                scope,
                                addressQuery,
                                selectedCoords,
                                selectedLabel,
                                results,
                                searchError,
                                name,
                                onLookupAddress,
                                searching
                            )
                        }
                    )
                },
                modifier = Modifier.fillMaxWidth()
            )

            // Locale.US keeps a dot as the decimal separator on any device. With five decimals,
            // 40.7128, -74.006 is shown as "40.71280, -74.00600".
            pastedCoords?.let { coords ->
                Text(
                    text = String.format(
                        Locale.US,
                        "Coordinates recognized: %.5f, %.5f",
                        coords.latitude,
                        coords.longitude
                    ),
                    style = MaterialTheme.typography.labelMedium,
                    color = AccentEmerald
                )
            } ?: run {
                // The Search button appears before the first lookup and again after a lookup that
                // found nothing, because that leaves results empty and nothing selected. In the
                // second case it shows alongside the error.
                if (addressQuery.value.isNotBlank() &&
                    results.value.isEmpty() &&
                    selectedCoords.value == null &&
                    !searching.value
                ) {
                    OutlinedButton(
                        onClick = {
                            runAddressSearch(
                                onSave,
                                scope,
                                addressQuery,
                                selectedCoords,
                                selectedLabel,
                                results,
                                searchError,
                                name,
                                onLookupAddress,
                                searching
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        Text("Search")
                    }
                }
            }

            // Set only when a lookup returns no matches. It is cleared by the next edit or the
            // next lookup.
            searchError.value?.let { error ->
                Text(
                    text = error,
                    style = MaterialTheme.typography.bodySmall,
                    color = DangerCoral
                )
            }

            // Multiple candidates: let user pick a coordinate pair.
            if (results.value.isNotEmpty()) {
                // The picker stays visible after a choice is made, so the user can switch to
                // another candidate. A single-match lookup also lands here, as a one-item list
                // already marked chosen.
                Text(
                    text = "Pick matching place:",
                    style = MaterialTheme.typography.labelMedium,
                    color = TextSecondary
                )
                // chosen compares coordinates with ==, so candidates whose coordinates are equal
                // are highlighted together.
                results.value.forEach { place ->
                    val chosen = selectedCoords.value == place.coordinates
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                if (chosen) {
                                    MaterialTheme.colorScheme.secondaryContainer
                                } else {
                                    SurfaceElevated
                                }
                            )
                            .border(
                                1.dp,
                                if (chosen) AccentEmerald else SurfaceOutline,
                                RoundedCornerShape(10.dp)
                            )
                            .clickable {
                                // Setting the selection makes resolvedCoords pick it up on the
                                // next recomposition. The next confirm then saves with these
                                // coordinates.
                                selectedCoords.value = place.coordinates
                                selectedLabel.value = place.label
                            }
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        // Bold label and accent border mark the candidate whose coordinates match
                        // the current selection.
                        Text(
                            text = place.label,
                            style = MaterialTheme.typography.bodySmall,
                            color = TextPrimary,
                            fontWeight = if (chosen) FontWeight.SemiBold else FontWeight.Normal
                        )
                        // Same US-locale, five-decimal format as the recognized-coordinates line,
                        // so candidates can be compared by eye with pasted values.
                        Text(
                            text = String.format(
                                Locale.US,
                                "%.5f, %.5f",
                                place.coordinates.latitude,
                                place.coordinates.longitude
                            ),
                            style = MaterialTheme.typography.labelSmall,
                            color = if (chosen) AccentEmerald else TextSecondary
                        )
                    }
                }
            } else if (selectedLabel.value != null && selectedCoords.value != null) {
                // Shown only when no candidate list is on screen but a labelled selection still
                // exists. Pasted coordinates never reach it because they clear the label.
                Text(
                    text = "Selected: ${selectedLabel.value}",
                    style = MaterialTheme.typography.labelMedium,
                    color = AccentEmerald
                )
            }
        }

        // The whole row acts as a toggle, mirroring the Switch, so tapping the text behaves like
        // tapping the switch.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(SurfaceElevated)
                .border(1.dp, SurfaceOutline, RoundedCornerShape(12.dp))
                .clickable {
                    // With permission, the tap only flips the pin. Without permission, the tap
                    // flips it and asks for permission only when it was just turned on.
                    if (hasLocationPermission) pinGps.value = !pinGps.value
                    else {
                        pinGps.value = !pinGps.value
                        // Turning the pin off never triggers a permission request.
                        if (pinGps.value) onRequestLocationPermission()
                    }
                }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Use my current GPS",
                    style = MaterialTheme.typography.bodyMedium,
                    color = TextPrimary,
                    fontWeight = FontWeight.Medium
                )
                // Three hints: pinned with permission, pinned still awaiting permission, or not
                // pinned. The accent colour appears only in the first case, when a save would
                // really pin GPS.
                Text(
                    text = when {
                        pinGps.value && hasLocationPermission -> "Will pin your current location on save"
                        pinGps.value -> "Grant location permission when prompted"
                        else -> "Turn on if you're at this gym right now"
                    },
                    style = MaterialTheme.typography.labelMedium,
                    color = if (pinGps.value && hasLocationPermission) {
                        AccentEmerald
                    } else {
                        TextSecondary
                    }
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
            // Same rule as the row click. Permission is requested only when switching on without
            // it.
            Switch(
                checked = pinGps.value,
                onCheckedChange = {
                    pinGps.value = it
                    if (it && !hasLocationPermission) onRequestLocationPermission()
                }
            )
        }
    }
}

/**
 * Builds the confirm action. If GPS is not pinned, no coordinates are resolved and address text
 * exists, confirm starts a lookup instead of saving, and the user must confirm again once a match
 * is selected. Otherwise it saves, with null coordinates when the address is blank. For example,
 * name " Iron Den " and query "Main St" first triggers a lookup. After a single match is selected,
 * the next confirm calls onSave("Iron Den", false, coords).
 */
private fun saveQuickAddGym(
    onSave: (String, Boolean, Coordinates?) -> Unit,
    resolvedCoords: Coordinates?,
    name: MutableState<String>,
    pinGps: MutableState<Boolean>,
    addressQuery: MutableState<String>,
    scope: CoroutineScope,
    selectedCoords: MutableState<Coordinates?>,
    selectedLabel: MutableState<String?>,
    results: MutableState<List<GeocodedPlace>>,
    searchError: MutableState<String?>,
    onLookupAddress: suspend (String) -> List<GeocodedPlace>,
    searching: MutableState<Boolean>
): () -> Unit = {
    val trimmedName = name.value.trim()
    if (!pinGps.value && resolvedCoords == null && addressQuery.value.isNotBlank()) {
        // forceSave stays false here, so even a single match only becomes the selection and is
        // shown, and nothing is saved in the same tap.
        runAddressSearch(
            onSave,
            scope,
            addressQuery,
            selectedCoords,
            selectedLabel,
            results,
            searchError,
            name,
            onLookupAddress,
            searching
        )
    } else if (trimmedName.isNotBlank()) {
        // A blank trimmed name saves nothing, although the disabled confirm button normally
        // prevents reaching this branch.
        onSave(trimmedName, pinGps.value, resolvedCoords)
    }
}

/**
 * Picks the address field's trailing icon, and the order of cases matters. Recognized coordinates
 * show a check even while a lookup runs. A running lookup shows a spinner. Unpicked candidates
 * show a plain icon. A query with no candidates and no selection gets a tappable search button. A
 * blank query or an existing selection shows nothing.
 */
@Composable
private fun addressSearchIcon(
    pastedCoords: Coordinates?,
    isSearching: Boolean,
    hasQuery: Boolean,
    hasResults: Boolean,
    hasSelected: Boolean,
    onSearch: () -> Unit
) {
    when {
        pastedCoords != null -> {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                tint = AccentEmerald
            )
        }
        isSearching -> {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp
            )
        }
        // Not clickable, because the candidate list is already on screen and a choice, not a new
        // lookup, is expected.
        hasQuery && !hasSelected && hasResults -> {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = null,
                tint = TextSecondary
            )
        }
        hasQuery && !hasSelected -> {
            // Only this case offers a tappable lookup from the icon.
            IconButton(onClick = onSearch) {
                Icon(Icons.Default.Search, contentDescription = "Search address")
            }
        }
    }
}

// Pasted "lat, lng" text is used directly; otherwise the address is geocoded and a single
// match is selected (and saved right away when forceSave is set).
internal fun runAddressSearch(
    onSave: (String, Boolean, Coordinates?) -> Unit,
    scope: CoroutineScope,
    query: MutableState<String>,
    selectedCoords: MutableState<Coordinates?>,
    selectedLabel: MutableState<String?>,
    results: MutableState<List<GeocodedPlace>>,
    searchError: MutableState<String?>,
    name: MutableState<String>,
    onLookupAddress: suspend (String) -> List<GeocodedPlace>,
    searching: MutableState<Boolean>,
    forceSave: Boolean = false,
) {
    // Parsing comes first so that coordinate text never reaches the geocoder.
    val directCoordinates = LocationInferenceHelper.parseCoordinates(query.value)
    if (directCoordinates != null) {
        selectedCoords.value = directCoordinates
        // Parsed coordinates have no place name, so the label is cleared. This also keeps the
        // "Selected:" line hidden.
        selectedLabel.value = null
        results.value = emptyList()
        searchError.value = null
        // A forced save from parsed coordinates always passes pin flag false, and it saves only
        // when the name is not blank.
        if (forceSave && name.value.isNotBlank()) {
            onSave(
                name.value.trim(),
                false,
                directCoordinates
            )
        }
        return
    }

    // A blank query returns without touching any state, so no error message appears.
    if (query.value.isBlank()) return

    // The flag is set inside the coroutine, so the spinner and disabled confirm start once the
    // coroutine runs. The flag is cleared before the results are written.
    scope.launch {
        searching.value = true
        searchError.value = null
        // The query is trimmed before lookup, so surrounding spaces do not change what the
        // geocoder receives.
        val matches = onLookupAddress(query.value.trim())
        searching.value = false
        // The result list is replaced even for a single match, which is why one match appears as a
        // one-item list already chosen.
        results.value = matches
        // An empty result leaves selection untouched. It was already cleared when the text was
        // edited.
        if (matches.isEmpty()) {
            searchError.value =
                "No matching address found. Try street + city, paste lat, lng, or clear the address to save without one."
        } else if (matches.size == 1) {
            // Only an exact single match is auto-selected. With two or more matches nothing is
            // selected until the user taps one, and a forced save is skipped.
            selectedCoords.value = matches.first().coordinates
            selectedLabel.value = matches.first().label
            if (forceSave && name.value.isNotBlank()) {
                onSave(
                    name.value.trim(),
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
    if (nameState.value.isBlank()) return
    when {
        useCurrentLocationState.value -> onAddLocation(nameState.value.trim(), true, null)
        coordinates != null -> onAddLocation(nameState.value.trim(), false, coordinates)
        addressState.value.isNotBlank() -> runAddressSearch(
            forceSave = true,
            query = addressState,
            selectedCoords = selectedCoords,
            selectedLabel = selectedLabelState,
            searchError = searchError,
            results = results,
            searching = searching,
            scope = scope,
            onLookupAddress = onLookupAddress,
            name = nameState,
            onSave = onAddLocation
        )
        else -> onAddLocation(nameState.value.trim(), false, null)
    }
}

/**
 * [QuickAddGymDialog] saving through the view model. The dialog closes right after save is requested;
 * the new gym goes to [onSaved] only once it is saved.
 */
@Composable
internal fun QuickAddGymDialog(
    viewModel: SetLogViewModel,
    onRequestLocationPermission: () -> Unit,
    onDismiss: () -> Unit,
    onSaved: (LocationEntity) -> Unit,
) {
    // Collected from the view model, so the dialog recomposes when permission is granted. The GPS
    // hint then switches to the pinned-location text.
    val hasLocationPermission by viewModel.hasLocationPermission.collectAsState()
    // The geocoding call runs inside the dialog's coroutine scope through onLookupAddress. The
    // onSave wrapper hands the trimmed name, pin flag and coordinates straight to addOrUpdateGym.
    QuickAddGymDialog(
        hasLocationPermission = hasLocationPermission,
        onRequestLocationPermission = onRequestLocationPermission,
        onLookupAddress = { query -> viewModel.geocodeAddress(query) },
        onDismiss = onDismiss,
        onSave = { name, useCurrentLocation, coordinates ->
            viewModel.addOrUpdateGym(name, useCurrentLocation, coordinates, onSaved = onSaved)
            onDismiss()
        }
    )
}
