/*
 * Builds the gym picker bottom sheet: a header with a title and close button, a scrolling list of
 * saved gyms followed by a fixed "Other location" row, two action buttons and Cancel.
 * GymPickerSheet turns each tap into one of its callbacks and then calls onDismiss. The caller
 * therefore owns both the selection and whether the sheet is shown. GymPickerRow draws one list
 * row and serves both saved gyms and the "Other location" entry, which differ only in whether an
 * edit icon appears.
 */
package com.exercise.setlog.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.exercise.setlog.data.model.LocationEntity
import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.SurfaceDark
import com.exercise.setlog.ui.theme.SurfaceElevated
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextPrimary

/**
 * Sheet for choosing where the next workout happens: a saved gym, or no gym (null, "Other
 * location"). It also detects the gym by GPS, adds a gym, or opens gym management. Every choice
 * closes the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GymPickerSheet(
    title: String,
    locations: List<LocationEntity>,
    selectedId: String?,
    onSelect: (LocationEntity?) -> Unit,
    onUseCurrentLocation: () -> Unit,
    onQuickAddGym: () -> Unit,
    onManageGyms: () -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded = true makes the sheet open straight to full height instead of
    // stopping at a half-expanded state first.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = SurfaceDark,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the title all the width the close button leaves, which pushes
                // the button to the right edge.
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    color = TextPrimary,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = onDismiss, content = ComposableSingletons.SetLogSheetsKt.gymPickerCloseIcon)
            }
            // The list is capped at 360dp, so when there are more gyms than fit, it scrolls inside
            // the sheet and the buttons below stay in view.
            LazyColumn(
                modifier = Modifier.heightIn(max = 360.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keys are the gym ids, so ids must be unique within locations, since LazyColumn
                // rejects a duplicate key at runtime. A gym is highlighted only when its id equals
                // selectedId, so a selectedId that names no listed gym highlights nothing. The
                // edit icon passes no gym and opens gym management as a whole. In each handler the
                // callback runs before onDismiss.
                items(locations, key = { it.id }) { location ->
                    GymPickerRow(
                        name = location.name,
                        selected = location.id == selectedId,
                        onClick = {
                            onSelect(location)
                            onDismiss()
                        },
                        onEdit = {
                            onManageGyms()
                            onDismiss()
                        },
                    )
                }
                // No gym: the workout is logged at an unsaved place.
                item(key = "other_location") {
                    // This row is selected whenever selectedId is null, which is how the caller
                    // marks no gym. onEdit = null hides the edit icon for this row.
                    GymPickerRow(
                        name = "Other location",
                        selected = selectedId == null,
                        onClick = {
                            onSelect(null)
                            onDismiss()
                        },
                        onEdit = null,
                    )
                }
            }
            // Both buttons take weight 1f, so they split the row into equal halves around the 8dp
            // gap.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // GPS detection and quick-add each close the sheet right after their callback, so
                // whatever work they start runs in the caller, not in this sheet.
                OutlinedButton(
                    onClick = {
                        onUseCurrentLocation()
                        onDismiss()
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    content = ComposableSingletons.SetLogSheetsKt.detectGpsButtonContent,
                )
                OutlinedButton(
                    onClick = {
                        onQuickAddGym()
                        onDismiss()
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    content = ComposableSingletons.SetLogSheetsKt.addGymButtonContent,
                )
            }
            // Cancel only dismisses, the same as the close icon or swiping the sheet away.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletons.SetLogSheetsKt.cancelButtonContent,
            )
        }
    }
}

/**
 * One tappable row holding the name and an optional edit button. Modifier order matters here. clip
 * comes before background and clickable, so both the fill and the ripple follow the 12dp rounded
 * shape. padding comes before heightIn, so the 40dp minimum applies inside the padding and rows
 * are at least 40 + 4 + 4 = 48dp tall.
 */
@Composable
private fun GymPickerRow(
    name: String,
    selected: Boolean,
    onClick: () -> Unit,
    onEdit: (() -> Unit)?,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(SurfaceElevated)
            .border(1.dp, if (selected) AccentEmerald else SurfaceOutline, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(start = 12.dp, end = 4.dp, top = 4.dp, bottom = 4.dp)
            .heightIn(min = 40.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) together with one line and an ellipsis keeps a long name from pushing the
        // edit button off the row.
        Text(
            text = name,
            style = MaterialTheme.typography.bodyLarge,
            color = if (selected) AccentEmerald else TextPrimary,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // The edit button handles its own tap, so tapping it runs onEdit without also triggering
        // the row's onClick selection.
        if (onEdit != null) {
            IconButton(onClick = onEdit, content = ComposableSingletons.SetLogSheetsKt.editGymIcon)
        }
    }
}
