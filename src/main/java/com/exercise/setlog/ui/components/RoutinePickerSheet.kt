/*
 * Builds the routine picker bottom sheet: a header with Manage and close buttons, a scrolling list
 * that starts with Freestyle and then has one row per RoutineProgress, and a New Routine button.
 * RoutinePickerSheet derives each row's text from the progress data and the exercisesById lookup.
 * It then hands that text to RoutinePickerRow, which only lays it out. Each tap calls the matching
 * callback before onDismiss, so the caller keeps the selection and the sheet's visibility.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.RoutineKind
import com.exercise.setlog.domain.MuscleGroup
import com.exercise.setlog.domain.RoutineProgress
import com.exercise.setlog.domain.RoutineTargetFormatter
import com.exercise.setlog.ui.theme.AccentAmber
import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.SurfaceDark
import com.exercise.setlog.ui.theme.SurfaceElevated
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.theme.TextSecondary
import java.time.LocalDate

/**
 * Sheet for choosing what the next workout starts with: one of the routines, or freestyle. Each
 * routine can be opened for editing; new routines and routine management are reached from here
 * too. Every choice closes the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoutinePickerSheet(
    allProgress: List<RoutineProgress>,
    exercisesById: Map<String, ExerciseEntity>,
    currentRoutineId: String?,
    isFreestyle: Boolean,
    onSelect: (String) -> Unit,
    onStartFreestyle: () -> Unit,
    onEditRoutine: (String) -> Unit,
    onManageRoutines: () -> Unit,
    onCreateRoutine: () -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded = true opens the sheet at full height without a half-expanded stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The date is captured on first composition and kept across recompositions, so every row's
    // statusSummary uses the same date for as long as the sheet stays composed.
    val today = remember { LocalDate.now() }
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
                // weight(1f) lets the title take the leftover width, which pushes Manage and the
                // close icon to the right edge.
                Text(
                    text = "Choose Routine",
                    style = MaterialTheme.typography.titleMedium,
                    color = TextPrimary,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                TextButton(
                    onClick = {
                        onManageRoutines()
                        onDismiss()
                    },
                ) {
                    Text("Manage", color = TextSecondary)
                }
                IconButton(onClick = onDismiss, content = ComposableSingletons.SetLogSheetsKt.routinePickerCloseIcon)
            }
            // The list is capped at 420dp, so a long routine list scrolls while the New Routine
            // button stays reachable below it.
            LazyColumn(
                modifier = Modifier.heightIn(max = 420.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Freestyle always comes first and is highlighted from isFreestyle alone. Its
                // editIcon is null, so its no-op onEdit is never called.
                item(key = "freestyle") {
                    RoutinePickerRow(
                        title = "Freestyle",
                        badge = null,
                        subtitle = "No routine · pick exercises as you go",
                        detail = null,
                        selected = isFreestyle,
                        onClick = {
                            onStartFreestyle()
                            onDismiss()
                        },
                        editIcon = null,
                        onEdit = {},
                    )
                }
                // Rows are keyed by routine id, so ids must be unique across allProgress, since
                // LazyColumn rejects duplicate keys.
                items(allProgress, key = { it.routineWithItems.routine.id }) { progress ->
                    val routine = progress.routineWithItems.routine
                    // A run routine shows its run goal; any other lists its exercises, with a
                    // muscle-group slot as "Any <group>".
                    val detail = if (routine.routineKind == RoutineKind.RUN) {
                        // A blank run goal falls back to the text "Run routine" rather than
                        // leaving an empty detail line.
                        RoutineTargetFormatter.formatRunGoal(routine).ifBlank { "Run routine" }
                    } else {
                        // Each item tries its exercise name first. If exerciseId is null or
                        // missing from exercisesById, the item tries its muscle group instead.
                        // valueOf throws for a string that is not a MuscleGroup constant, and
                        // runCatching turns that into null, so such items are dropped, as are
                        // items with neither field usable. For example, a known exercise named
                        // Bench Press plus an item with muscleGroup LATS gives "Bench Press · Any
                        // " followed by LATS's commonName. If every item drops out, the line reads
                        // "No exercises yet".
                        progress.routineWithItems.orderedItems.mapNotNull { item ->
                            item.exerciseId?.let { exercisesById[it]?.name }
                                ?: item.muscleGroup?.let { runCatching { "Any " + MuscleGroup.valueOf(it).commonName }.getOrNull() }
                        }.joinToString(" · ").ifBlank { "No exercises yet" }
                    }
                    // A routine is highlighted only outside freestyle and when its id matches
                    // currentRoutineId, so with unique ids at most one row in the whole list,
                    // Freestyle included, is selected.
                    RoutinePickerRow(
                        title = routine.name,
                        badge = progress.reasonBadge,
                        subtitle = progress.statusSummary(today),
                        detail = detail,
                        selected = !isFreestyle && routine.id == currentRoutineId,
                        onClick = {
                            onSelect(routine.id)
                            onDismiss()
                        },
                        editIcon = RoutinePickerEditIcon(routine),
                        onEdit = {
                            onEditRoutine(routine.id)
                            onDismiss()
                        },
                    )
                }
            }
            // The button sits full width below the list, outside the scrolling area, so it stays
            // visible however far the list scrolls.
            OutlinedButton(
                onClick = {
                    onCreateRoutine()
                    onDismiss()
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                content = ComposableSingletons.SetLogSheetsKt.newRoutineButtonContent,
            )
        }
    }
}

/**
 * Lays out one row: a title with an optional badge, a one-line subtitle, an optional detail line
 * and an optional edit button. The row holds no state; selected only switches the border and title
 * colour. clip comes before background and clickable, so both the fill and the ripple follow the
 * rounded shape.
 */
@Composable
private fun RoutinePickerRow(
    title: String,
    badge: String?,
    subtitle: String,
    detail: String?,
    selected: Boolean,
    onClick: () -> Unit,
    editIcon: RoutinePickerEditIcon?,
    onEdit: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(SurfaceElevated)
            .border(1.dp, if (selected) AccentEmerald else SurfaceOutline, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(start = 12.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f, fill = false) lets the title shrink and ellipsise when space is short
                // but never grow. That keeps the badge right after the title instead of pushing it
                // to the far right.
                Text(
                    text = title,
                    style = MaterialTheme.typography.bodyLarge,
                    color = if (selected) AccentEmerald else TextPrimary,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // The badge has no weight or ellipsis, so it keeps its full width and the title
                // gives way first.
                badge?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.labelSmall,
                        color = AccentAmber,
                        maxLines = 1,
                    )
                }
            }
            Text(
                text = subtitle,
                style = MaterialTheme.typography.labelMedium,
                color = TextSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The detail line is drawn only when detail is non-null. Freestyle passes null, so its
            // row has two text lines where routine rows have three.
            detail?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.labelSmall,
                    color = TextSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // With no edit icon, no button is drawn and onEdit is never reached. The button consumes
        // its own tap, so editing does not also select the routine.
        if (editIcon != null) {
            IconButton(onClick = onEdit) { editIcon() }
        }
    }
}
