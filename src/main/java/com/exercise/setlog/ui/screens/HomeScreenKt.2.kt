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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.exercise.setlog.location.Coordinates
import com.exercise.setlog.location.GeocodedPlace
import com.exercise.setlog.location.LocationInferenceHelper
import com.exercise.setlog.ui.components.SetLogFormSheet
import com.exercise.setlog.ui.theme.accentEmerald
import com.exercise.setlog.ui.theme.dangerCoral
import com.exercise.setlog.ui.theme.surfaceElevated
import com.exercise.setlog.ui.theme.surfaceOutline
import com.exercise.setlog.ui.theme.textPrimary
import com.exercise.setlog.ui.theme.textSecondary
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

@Composable
fun QuickAddGymDialog(
    hasLocationPermission: Boolean,
    onRequestLocationPermission: () -> Unit,
    onLookupAddress: suspend (String) -> List<GeocodedPlace>,
    onDismiss: () -> Unit,
    onSave: (String, Boolean, Coordinates?) -> Unit
) {
    val name = remember { mutableStateOf("") }
    val pinGps = remember { mutableStateOf(false) }
    val addressQuery = remember { mutableStateOf("") }
    val searching = remember { mutableStateOf(false) }
    val results = remember { mutableStateOf<List<GeocodedPlace>>(emptyList()) }
    val searchError = remember { mutableStateOf<String?>(null) }
    val selectedCoords = remember { mutableStateOf<Coordinates?>(null) }
    val selectedLabel = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Keyed on the query text, so the coordinate parse runs again only when the text changes, not
    // on every recomposition.
    val pastedCoords = remember(addressQueryOf(addressQuery)) {
        LocationInferenceHelper.parseCoordinates(addressQueryOf(addressQuery))
    }
    // Pinned GPS overrides typed or picked coordinates.
    val resolvedCoords: Coordinates? = when {
        // With GPS pinned, no coordinates are passed on save; onSave gets true as its flag and
        // null coordinates.
        isPinGps(pinGps) -> null
        // Pasted coordinates rank above a picked candidate. Any edit to the query clears the pick,
        // so both rarely exist at once.
        pastedCoords != null -> pastedCoords
        else -> selectedCoordsOf(selectedCoords)
    }

    SetLogFormSheet(
        title = "Add Gym",
        onDismiss = onDismiss,
        onSave = saveQuickAddGym(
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
        saveLabel = if (isSearching(searching)) "Looking up…" else "Save",
        saveEnabled = nameOf(name).isNotBlank() && !isSearching(searching)
    ) {
        OutlinedTextField(
            value = nameOf(name),
            onValueChange = { setName(name, it) },
            label = { Text("Gym name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )

        // The address field is hidden while GPS is pinned. Its text and pick are kept, but
        // resolvedCoords ignores them.
        if (!isPinGps(pinGps)) {
            OutlinedTextField(
                value = addressQueryOf(addressQuery),
                onValueChange = {
                    setAddressQuery(addressQuery, it)
                    setSearchError(searchError, null)
                    setSelectedCoords(selectedCoords, null)
                    setSelectedLabel(selectedLabel, null)
                    // Pasted coordinates need no list of candidates.
                    if (LocationInferenceHelper.parseCoordinates(it) != null) {
                        // Any other edit keeps the last candidate list on screen until the next
                        // search replaces it. The pick, its label and the error are cleared on
                        // every edit.
                        setResults(results, emptyList())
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
                        isSearching = isSearching(searching),
                        hasQuery = addressQueryOf(addressQuery).isNotBlank(),
                        hasResults = resultsOf(results).isNotEmpty(),
                        hasSelected = selectedCoordsOf(selectedCoords) != null,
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

            // Locale.US keeps a dot as the decimal separator on any device. Five places is about 1
            // m of latitude, for example 40.7128 shows as "40.71280".
            pastedCoords?.let { coords ->
                Text(
                    text = String.format(
                        Locale.US,
                        "Coordinates recognized: %.5f, %.5f",
                        coords.latitude,
                        coords.longitude
                    ),
                    style = MaterialTheme.typography.labelMedium,
                    color = accentEmerald
                )
            } ?: run {
                // Runs only when no coordinates were pasted, because the let block returns
                // non-null Unit. The button shows only when there is text, no candidates, no pick
                // and no search running.
                if (addressQueryOf(addressQuery).isNotBlank() &&
                    resultsOf(results).isEmpty() &&
                    selectedCoordsOf(selectedCoords) == null &&
                    !isSearching(searching)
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

            searchErrorOf(searchError)?.let { error ->
                Text(
                    text = error,
                    style = MaterialTheme.typography.bodySmall,
                    color = dangerCoral
                )
            }

            // Multiple candidates: let user pick a coordinate pair.
            if (resultsOf(results).isNotEmpty()) {
                Text(
                    text = "Pick matching place:",
                    style = MaterialTheme.typography.labelMedium,
                    color = textSecondary
                )
                resultsOf(results).forEach { place ->
                    val chosen = selectedCoordsOf(selectedCoords) == place.coordinates
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                if (chosen) {
                                    MaterialTheme.colorScheme.secondaryContainer
                                } else {
                                    surfaceElevated
                                }
                            )
                            .border(
                                1.dp,
                                if (chosen) accentEmerald else surfaceOutline,
                                RoundedCornerShape(10.dp)
                            )
                            .clickable {
                                // Picking does not clear the list. The chosen row stays
                                // highlighted among the others, and the "Selected:" line below
                                // shows only when the list is empty.
                                setSelectedCoords(selectedCoords, place.coordinates)
                                setSelectedLabel(selectedLabel, place.label)
                            }
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        Text(
                            text = place.label,
                            style = MaterialTheme.typography.bodySmall,
                            color = textPrimary,
                            fontWeight = if (chosen) FontWeight.SemiBold else FontWeight.Normal
                        )
                        Text(
                            text = String.format(
                                Locale.US,
                                "%.5f, %.5f",
                                place.coordinates.latitude,
                                place.coordinates.longitude
                            ),
                            style = MaterialTheme.typography.labelSmall,
                            color = if (chosen) accentEmerald else textSecondary
                        )
                    }
                }
            } else if (selectedLabelOf(selectedLabel) != null && selectedCoordsOf(selectedCoords) != null) {
                Text(
                    text = "Selected: ${selectedLabelOf(selectedLabel)}",
                    style = MaterialTheme.typography.labelMedium,
                    color = accentEmerald
                )
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(surfaceElevated)
                .border(1.dp, surfaceOutline, RoundedCornerShape(12.dp))
                .clickable {
                    // Both branches flip the pin. Permission is requested only when the pin turns
                    // on without permission; turning it off never asks. The Switch below repeats
                    // this rule, so keep the two in step.
                    if (hasLocationPermission) pinGps.value = !pinGps.value
                    else {
                        pinGps.value = !pinGps.value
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
                    color = textPrimary,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    text = when {
                        // The pinned state reads as active only with permission. Without it the
                        // hint asks the user to grant it.
                        isPinGps(pinGps) && hasLocationPermission -> "Will pin your current location on save"
                        isPinGps(pinGps) -> "Grant location permission when prompted"
                        else -> "Turn on if you're at this gym right now"
                    },
                    style = MaterialTheme.typography.labelMedium,
                    color = if (isPinGps(pinGps) && hasLocationPermission) {
                        accentEmerald
                    } else {
                        textSecondary
                    }
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
            Switch(
                checked = isPinGps(pinGps),
                onCheckedChange = {
                    pinGps.value = it
                    if (it && !hasLocationPermission) onRequestLocationPermission()
                }
            )
        }
    }
}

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
    val trimmedName = nameOf(name).trim()
    if (!isPinGps(pinGps) && resolvedCoords == null && addressQueryOf(addressQuery).isNotBlank()) {
        // Saving with typed text that has not resolved to coordinates starts a lookup instead of
        // saving. The user must pick a result and press Save again.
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
        // A blank or all-space name saves nothing. With GPS off and an empty query, the gym is
        // saved with null coordinates.
        onSave(trimmedName, isPinGps(pinGps), resolvedCoords)
    }
}

@Composable
private fun addressSearchIcon(
    pastedCoords: Coordinates?,
    isSearching: Boolean,
    hasQuery: Boolean,
    hasResults: Boolean,
    hasSelected: Boolean,
    onSearch: () -> Unit
) {
    // Branch order matters. The check for pasted coordinates wins over the spinner. With no query,
    // or with a pick made, no icon is drawn.
    when {
        pastedCoords != null -> {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                tint = accentEmerald
            )
        }
        isSearching -> {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp
            )
        }
        // When candidates are already listed, the icon is shown but cannot be tapped, so the list
        // is not replaced by mistake. The user edits the text or uses the keyboard action to
        // search again.
        hasQuery && !hasSelected && hasResults -> {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = null,
                tint = textSecondary
            )
        }
        hasQuery && !hasSelected -> {
            // This is the only tappable icon state: there is text, nothing is picked, and no
            // candidates are listed.
            IconButton(onClick = onSearch) {
                Icon(Icons.Default.Search, contentDescription = "Search address")
            }
        }
    }
}
