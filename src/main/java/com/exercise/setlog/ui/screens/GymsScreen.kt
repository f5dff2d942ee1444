/*
 * Screen for managing saved gyms. GymsScreen collects the view model's flows and owns two pieces
 * of UI state: the add-dialog flag and the location being edited. It passes both down to
 * GymsScreenContent, which draws one GymCard per location, or the empty-state card when there are
 * none. Card buttons call the view model through action objects built for that card's location,
 * and the edit button sets locationBeingEdited, which makes GymsScreen show EditGymSheet.
 * EditGymSheet uses the quick-add dialog's runAddressSearch, so address lookup, auto-selecting a
 * single match and forced saving work the same way in both.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.exercise.setlog.data.model.EquipmentProfileEntity
import com.exercise.setlog.data.model.LocationEntity
import com.exercise.setlog.location.Coordinates
import com.exercise.setlog.location.GeocodedPlace
import com.exercise.setlog.location.LocationInferenceHelper
import com.exercise.setlog.ui.components.SetLogConfirmSheet
import com.exercise.setlog.ui.components.SetLogFormSheet
import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.BgDark
import com.exercise.setlog.ui.theme.DangerCoral
import com.exercise.setlog.ui.theme.SurfaceDark
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.theme.TextSecondary
import com.exercise.setlog.ui.viewmodel.SetLogViewModel
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Gym management: the saved gyms as cards, an add action in the top bar, and the edit sheet of
 * the gym being edited. Location permission is asked for through the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GymsScreen(
    viewModel: SetLogViewModel,
    onBack: () -> Unit,
    onRequestLocationPermissions: () -> Unit,
) {
    // These two stay State holders rather than delegated values, so their lists are read further
    // down, in GymsScreenContent and the lazy list, instead of here.
    val locations = viewModel.locations.collectAsState()
    val allProfiles = viewModel.allEquipmentProfiles.collectAsState()
    val exercises by viewModel.exercises.collectAsState()
    val hasLocationPermission by viewModel.hasLocationPermission.collectAsState()
    // This map is rebuilt only when the exercises list changes. If two exercises share an id,
    // associate keeps the later name.
    val exerciseNameById = remember(exercises) { exercises.associate { it.id to it.name } }
    // This one flag is shared by the top bar action, the empty-state card and the dialog below.
    // Setting it to true from either button opens the same dialog.
    val showAddDialog = remember { mutableStateOf(false) }
    // Null means no sheet is shown. Any non-null location opens EditGymSheet for that gym until it
    // is dismissed or saved.
    val locationBeingEdited = remember { mutableStateOf<LocationEntity?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    // This scope belongs to this composition. Snackbars launched from cards and from the edit
    // sheet run in it, so they do not block the click handlers.
    val scope = rememberCoroutineScope()

    Scaffold(
        containerColor = BgDark,
        topBar = {
            TopAppBar(
                title = { Text("Gyms") },
                navigationIcon = { GymsNavigationIcon(onBack)() },
                actions = { with(AddGymTopBarAction(showAddDialog)) { invoke() } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BgDark),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        GymsScreenContent(
            padding = padding,
            locations = locations,
            viewModel = viewModel,
            onRequestLocationPermission = onRequestLocationPermissions,
            scope = scope,
            allProfiles = allProfiles,
            exerciseNameById = exerciseNameById,
            showAddDialog = showAddDialog,
            snackbarHostState = snackbarHostState,
            locationBeingEdited = locationBeingEdited,
        )
    }

    // The dialog's onSave closes it right after asking the view model to save, without waiting for
    // the save to finish.
    if (showAddDialog.value) {
        QuickAddGymDialog(
            hasLocationPermission = hasLocationPermission,
            onRequestLocationPermission = onRequestLocationPermissions,
            onLookupAddress = { query -> viewModel.geocodeAddress(query) },
            onDismiss = { showAddDialog.value = false },
            onSave = { name, useCurrentLocation, coordinates ->
                viewModel.addOrUpdateGym(name, useCurrentLocation, coordinates) {}
                showAddDialog.value = false
            },
        )
    }

    // Passing loc.id and loc.radiusMeters makes the save update this gym and keep its radius. The
    // sheet's Boolean argument is ignored and false is always sent. The snackbar is launched
    // before the sheet closes, using the coords and loc captured here.
    locationBeingEdited.value?.let { loc ->
        EditGymSheet(
            loc = loc,
            onLookupAddress = { query -> viewModel.geocodeAddress(query) },
            onDismiss = { locationBeingEdited.value = null },
            onSave = { name, _, coords ->
                viewModel.addOrUpdateGym(name, false, coords, loc.radiusMeters, loc.id) { saved ->
                    // Saving keeps stored coordinates when given none, so an emptied address
                    // field clears them here.
                    if (coords == null) viewModel.setGymCoordinates(saved, null)
                }
                scope.launch { saveLocationSnackbar(snackbarHostState, coords, loc) }
                locationBeingEdited.value = null
            },
        )
    }
}

/**
 * Lists saved locations as cards, or a single empty-state card when there are none. Each card
 * action passes that location to the view model.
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
        // The list is read once per pass, and that decides which branch is built. An empty list
        // gives exactly one item.
        val gymsList = locations.value
        if (gymsList.isEmpty()) {
            // A fixed key is enough here because this is the only item in this branch, so it
            // cannot clash with location ids.
            item(key = "empty_gyms_card") {
                with(GymsEmptyStateItem(showAddDialog)) { invoke() }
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
                    onGeofence = PinGpsAction(onRequestLocationPermission, viewModel, loc, scope, snackbarHostState),
                    onClearAddress = {
                        viewModel.setGymCoordinates(loc, null)
                        scope.launch {
                            // showSnackbar suspends until dismissed, so it runs in its own
                            // coroutine. The message does not wait on any result of the clear
                            // call.
                            snackbarHostState.showSnackbar("Cleared location for ${loc.name}")
                        }
                    },
                    onDelete = DeleteGymAction(viewModel, loc),
                    onRadiusChange = GymRadiusChangeAction(viewModel, loc),
                    onResetCableMultiplier = ResetCableMultiplierAction(viewModel, loc),
                    allProfiles = allProfiles.value,
                    exerciseNameById = exerciseNameById,
                    onResetCalibration = { profile -> ResetProfileCalibrationAction(viewModel, profile)() },
                    onEditLocation = EditGymAction(loc, locationBeingEdited),
                )
            }
        }
    }
}

/**
 * One saved gym: its name and pinned point, the match radius, the gym-wide cable multiplier and
 * the calibrated machine profiles kept for it, each with its own reset.
 */
@Composable
private fun GymCard(
    loc: LocationEntity,
    onGeofence: () -> Unit,
    onClearAddress: () -> Unit,
    onDelete: () -> Unit,
    onRadiusChange: (Float) -> Unit,
    onResetCableMultiplier: () -> Unit,
    allProfiles: List<EquipmentProfileEntity>,
    exerciseNameById: Map<String, String>,
    onResetCalibration: (EquipmentProfileEntity) -> Unit,
    onEditLocation: () -> Unit,
) {
    // The card lives inside a lazy item keyed by location id, so this flag belongs to that one
    // gym's card.
    var confirmDelete by remember { mutableStateOf(false) }
    // The slider moves a local value; the radius is saved once the drag ends.
    var radius by remember(loc.radiusMeters) { mutableFloatStateOf(loc.radiusMeters) }
    // Only this gym's calibrated profiles get reset rows. With none, nothing is drawn below the
    // buttons.
    val profiles = allProfiles.filter { it.locationId == loc.id && it.isCalibrated }
    // Local copies let the null checks below smart-cast to non-null doubles for formatting and for
    // the slider condition.
    val lat = loc.latitude
    val lon = loc.longitude
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(SurfaceDark)
            .border(1.dp, SurfaceOutline, RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(loc.name, color = TextPrimary, style = MaterialTheme.typography.titleMedium)
                Text(
                    text = if (lat != null && lon != null) {
                        // This shows the live slider value, so it updates during a drag. For
                        // example, 40.7128, -74.006 with radius 99.6 reads "40.71280, -74.00600 ·
                        // 100 m radius".
                        String.format(Locale.US, "%.5f, %.5f · %d m radius", lat, lon, radius.roundToInt())
                    } else {
                        "No location pinned"
                    },
                    color = TextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The edit button only hands this location to the screen's edit state. The sheet
            // itself is drawn by GymsScreen.
            IconButton(onClick = onEditLocation) { Icon(Icons.Filled.Edit, "Edit ${loc.name}", tint = TextSecondary) }
            // Delete first opens a confirmation. onDelete runs only from that sheet's confirm
            // button.
            IconButton(onClick = { confirmDelete = true }) {
                Icon(Icons.Filled.Delete, "Delete ${loc.name}", tint = DangerCoral)
            }
        }
        // The radius matters only with a pinned point, so the slider is hidden for a gym without
        // coordinates. Dragging changes only the local radius until the drag ends.
        if (lat != null && lon != null) {
            Slider(
                value = radius,
                onValueChange = { radius = it },
                onValueChangeFinished = { onRadiusChange(radius) },
                valueRange = 25f..500f,
                colors = SliderDefaults.colors(thumbColor = AccentEmerald, activeTrackColor = AccentEmerald),
            )
        }
        // The pin button shows whether or not a point is pinned, so an existing point can be
        // pinned again from the current GPS.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onGeofence, shape = RoundedCornerShape(12.dp)) {
                Icon(Icons.Filled.MyLocation, null, modifier = Modifier.size(16.dp), tint = AccentEmerald)
                Spacer(modifier = Modifier.width(6.dp))
                Text("Pin current GPS", color = TextPrimary)
            }
            // Clearing is offered only when both coordinates exist. It sets them to null through
            // the view model and shows a snackbar.
            if (lat != null && lon != null) {
                TextButton(onClick = onClearAddress) { Text("Clear location", color = TextSecondary) }
            }
        }
        // 1.0 is the neutral gym-wide multiplier, so only a changed one offers a reset.
        if (abs(loc.defaultCableMultiplier - 1.0) > 0.001) {
            GymResetRow(
                label = String.format(Locale.US, "Cable multiplier ×%.2f", loc.defaultCableMultiplier),
                detail = null,
                onReset = onResetCableMultiplier,
            )
        }
        // Each label joins the exercise name and the machine name, and drops blank parts. An
        // exercise id missing from the map adds nothing, so a lone machine name shows with no
        // separator. Detail example: multiplier 1.1 and offset -2.5 give "×1.10 -2.5 lb", and %+
        // turns 5 into "+5.0".
        profiles.forEach { profile ->
            GymResetRow(
                label = listOf(exerciseNameById[profile.exerciseId].orEmpty(), profile.machineName)
                    .filter { it.isNotBlank() }
                    .joinToString(" · "),
                detail = String.format(Locale.US, "×%.2f %+.1f lb", profile.weightMultiplier, profile.weightOffsetLbs),
                onReset = { onResetCalibration(profile) },
            )
        }
    }
    // The sheet sits outside the card's Column, so it is not part of the card's layout. Confirm
    // clears the flag before deleting, so the sheet is not kept open for a location being removed.
    if (confirmDelete) {
        SetLogConfirmSheet(
            title = "Delete ${loc.name}?",
            message = "Its machine calibrations are deleted with it.",
            confirmLabel = "Delete",
            isDestructive = true,
            onDismiss = { confirmDelete = false },
            onConfirm = {
                confirmDelete = false
                onDelete()
            },
        )
    }
}

/**
 * A label, an optional smaller detail line and a Reset button. A null detail leaves out the second
 * line, which is how the cable multiplier row is drawn.
 */
@Composable
private fun GymResetRow(label: String, detail: String?, onReset: () -> Unit) {
    // The label column takes all the spare width through weight, so the Reset button stays at the
    // right edge.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(label, color = TextPrimary, style = MaterialTheme.typography.bodyMedium)
            detail?.let { Text(it, color = TextSecondary, style = MaterialTheme.typography.labelSmall) }
        }
        TextButton(onClick = onReset) { Text("Reset", color = AccentEmerald) }
    }
}

/**
 * Renames a gym and moves it to a searched address or pasted "lat, lng". Emptying the address
 * field saves the gym without a location.
 */
@Composable
private fun EditGymSheet(
    loc: LocationEntity,
    onLookupAddress: suspend (String) -> List<GeocodedPlace>,
    onDismiss: () -> Unit,
    onSave: (String, Boolean, Coordinates?) -> Unit,
) {
    // Keyed on the gym id, so opening the sheet for a different gym starts from that gym's stored
    // name.
    val name = remember(loc.id) { mutableStateOf(loc.name) }
    // Prefilled with the stored point at five decimals, or empty when the gym has none. Saving
    // with an empty field passes null coordinates, which GymsScreen then clears.
    val query = remember(loc.id) {
        mutableStateOf(
            if (loc.latitude != null && loc.longitude != null) {
                String.format(Locale.US, "%.5f, %.5f", loc.latitude, loc.longitude)
            } else {
                ""
            }
        )
    }
    // Search progress, candidates, error and pick are not keyed on the gym. They start empty each
    // time the sheet enters composition.
    val searching = remember { mutableStateOf(false) }
    val results = remember { mutableStateOf<List<GeocodedPlace>>(emptyList()) }
    val searchError = remember { mutableStateOf<String?>(null) }
    val selectedCoords = remember { mutableStateOf<Coordinates?>(null) }
    val selectedLabel = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The parse runs again only when the text changes. Parsed text wins over a picked candidate in
    // coords.
    val directCoords = remember(query.value) { LocationInferenceHelper.parseCoordinates(query.value) }
    val coords = directCoords ?: selectedCoords.value

    // Save is disabled while a lookup runs, and while the name is blank or all spaces.
    SetLogFormSheet(
        title = "Edit gym",
        confirmLabel = if (searching.value) "Looking up…" else "Save",
        confirmEnabled = name.value.isNotBlank() && !searching.value,
        onConfirm = {
            // Text that has not resolved to coordinates is looked up first; a single match saves.
            if (coords == null && query.value.isNotBlank()) {
                // With forceSave, a single geocoded match is saved at once through onSave. Zero or
                // several matches save nothing and keep the sheet open with an error or a list of
                // candidates.
                runAddressSearch(
                    onSave, scope, query, selectedCoords, selectedLabel, results, searchError, name,
                    onLookupAddress, searching, forceSave = true,
                )
            } else {
                // This path covers parsed or picked coordinates and an emptied field. The last
                // passes null, which clears the stored location after the save. The name is
                // trimmed first.
                onSave(name.value.trim(), false, coords)
            }
        },
        onDismiss = onDismiss,
    ) {
        // The name field only updates the name state. Whether saving is allowed is checked in
        // confirmEnabled.
        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it },
            label = { Text("Gym name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Any edit clears the pick, its label and the error, so an old pick cannot outlive the
        // text it came from. The candidate list stays until the next search replaces it.
        OutlinedTextField(
            value = query.value,
            onValueChange = {
                query.value = it
                selectedCoords.value = null
                selectedLabel.value = null
                searchError.value = null
            },
            label = { Text("Street address or lat, lng") },
            singleLine = true,
            trailingIcon = {
                SearchFieldContent(
                    directCoords, scope, onLookupAddress, searching, query, selectedCoords,
                    selectedLabel, results, searchError, name, onSave,
                )
            },
            modifier = Modifier.fillMaxWidth(),
        )
        // The search error shows until the next edit of the address or the next lookup, which
        // clears it.
        searchError.value?.let { Text(it, color = DangerCoral, style = MaterialTheme.typography.bodySmall) }
        // Tapping a candidate picks it without clearing the list. The row whose coordinates equal
        // the pick turns the accent color. Editing the address clears the pick, so typed text has
        // no effect until a new search is run.
        results.value.forEach { place ->
            TextButton(
                onClick = {
                    selectedCoords.value = place.coordinates
                    selectedLabel.value = place.label
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Rows are matched by coordinate equality, so two candidates with equal
                // coordinates are highlighted together.
                Text(
                    place.label,
                    color = if (selectedCoords.value == place.coordinates) AccentEmerald else TextPrimary,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
