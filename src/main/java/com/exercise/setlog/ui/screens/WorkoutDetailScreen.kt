/*
 * Renders one past workout, looked up by id in viewModel.allSessions. The top bar holds copy,
 * share, save-as-routine and delete actions, and a lazy list holds a summary, the exercise cards
 * and any linked runs. Each overlay (set editor, exercise options, note dialog, replace search,
 * gym picker, quick-add gym, routine name) shows while its own remembered holder is non-null or
 * true, and closes by resetting that holder. The options sheet opens the note or replace overlay
 * by clearing itself before setting noteFor or replaceFor. Every change goes through the view
 * model, and the screen redraws from the collected flows.
 */
package com.exercise.setlog.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.BookmarkAdd
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.SessionExerciseWithDetails
import com.exercise.setlog.data.model.SetEntryEntity
import com.exercise.setlog.data.model.WorkoutSessionWithDetails
import com.exercise.setlog.domain.AutoPopulateEngine
import com.exercise.setlog.domain.PlainTextLogCodec
import com.exercise.setlog.domain.WorkoutSummaryFormatter
import com.exercise.setlog.ui.components.GymPickerSheet
import com.exercise.setlog.ui.components.SetLogFormSheet
import com.exercise.setlog.ui.theme.BgDark
import com.exercise.setlog.ui.theme.DangerCoral
import com.exercise.setlog.ui.theme.SurfaceDark
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.theme.TextSecondary
import com.exercise.setlog.ui.viewmodel.SetLogViewModel
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * One logged workout: summary, its exercises with their sets (tap a set to edit or delete it, tap
 * an exercise to open it, the menu for its note or removal), runs linked to the session, and
 * copy/share of the workout text, saving it as a routine and deleting it (with undo). The date
 * line opens the gym picker; an exercise's menu can replace it. The session is read from
 * allSessions, so edits show as soon as they are stored.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WorkoutDetailScreen(
    viewModel: SetLogViewModel,
    sessionId: String,
    onBack: () -> Unit,
    onNavigateToRunDetail: (String) -> Unit,
    onOpenExercise: (ExerciseEntity) -> Unit,
    onManageGyms: () -> Unit = {},
    onRequestLocationPermission: () -> Unit = {}
) {
    // The session is found in the full list on every recomposition, so any stored edit appears
    // without a separate load.
    val sessions by viewModel.allSessions.collectAsState()
    val runRecords by viewModel.runRecords.collectAsState()
    // details is null when no session has this id, for example right after the workout is deleted.
    val details = sessions.firstOrNull { it.session.id == sessionId }
    // Keyed on runRecords and sessionId, so the filter only runs again when one of them changes.
    val linkedRuns = remember(runRecords, sessionId) { runRecords.filter { it.sessionId == sessionId } }
    // Kept as MutableState objects rather than delegated values because they are passed whole to
    // WorkoutDetailItemContent. The item content and this screen then share the same holders.
    val exerciseForOptions = remember { mutableStateOf<SessionExerciseWithDetails?>(null) }
    // The exercise type travels with the set because EditSetDialog takes it as exerciseType.
    val setToEdit = remember { mutableStateOf<Pair<SetEntryEntity, ExerciseType>?>(null) }
    var noteFor by remember { mutableStateOf<SessionExerciseWithDetails?>(null) }
    // A non-null value both opens the routine sheet and holds the text field's current value; null
    // hides the sheet.
    var routineName by remember { mutableStateOf<String?>(null) }
    var showGymPicker by remember { mutableStateOf(false) }
    var showQuickAddGym by remember { mutableStateOf(false) }
    // Holds the exercise being replaced while the search sheet is open.
    var replaceFor by remember { mutableStateOf<SessionExerciseWithDetails?>(null) }
    val context = LocalContext.current

    // Status and navigation bar padding keep the top bar and the list clear of the system bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BgDark)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 6.dp, end = 6.dp, top = 8.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = TextPrimary)
            }
            // Falls back to "Workout" when the session is missing, so the bar still has a title
            // above the notice.
            Text(
                text = details?.let { WorkoutSummaryFormatter.inferWorkoutTitle(it) } ?: "Workout",
                style = MaterialTheme.typography.titleLarge,
                color = TextPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            // Copy, share, save and delete need a session, so they are only drawn when one exists.
            if (details != null) {
                // getSystemService can return null, and ?. then skips the copy; the "Copied
                // workout" notice is shown either way.
                IconButton(onClick = {
                    context.getSystemService(ClipboardManager::class.java)
                        ?.setPrimaryClip(ClipData.newPlainText("SetLog Workout", workoutText(details)))
                    viewModel.showNotice("Copied workout")
                }) {
                    Icon(Icons.Filled.ContentCopy, contentDescription = "Copy workout", tint = TextSecondary)
                }
                // The chooser lets the user pick the target app for the same text that copy uses.
                IconButton(onClick = {
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, workoutText(details))
                    }
                    context.startActivity(Intent.createChooser(send, "Share workout"))
                }) {
                    Icon(Icons.Filled.Share, contentDescription = "Share workout", tint = TextSecondary)
                }
                // Setting routineName both opens the routine sheet and pre-fills it with the
                // inferred workout title.
                IconButton(onClick = { routineName = WorkoutSummaryFormatter.inferWorkoutTitle(details) }) {
                    Icon(Icons.Filled.BookmarkAdd, contentDescription = "Save as routine", tint = TextSecondary)
                }
                // deleteWorkoutSession posts its own undo.
                IconButton(onClick = { viewModel.deleteWorkoutSession(details); onBack() }) {
                    Icon(Icons.Filled.Delete, contentDescription = "Delete workout", tint = TextSecondary)
                }
            }
        }

        // Returning from the Column here also skips every overlay below, so any open dialog
        // disappears once its session is gone.
        if (details == null) {
            Text(
                "This workout no longer exists.",
                style = MaterialTheme.typography.bodyMedium,
                color = TextSecondary,
                modifier = Modifier.padding(24.dp)
            )
            return@Column
        }

        // The same ordered list feeds the item count, the key lookup and the item content, so
        // index i refers to the same exercise in all three.
        val items = details.orderedExercises
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The fixed keys "summary", "runs_header" and "bottom_pad", the sessionExercise ids,
            // and the "run_" prefix keep the run keys apart from the other keys in this list.
            item(key = "summary") { WorkoutDetailSummary(details, onOpenGymPicker = { showGymPicker = true }) }
            // Keying each card by its sessionExercise id keeps a card's state tied to its exercise
            // when exercises are added, removed or reordered.
            items(
                items.size,
                key = WorkoutDetailItemKey({ (it as SessionExerciseWithDetails).sessionExercise.id }, items),
                contentType = WorkoutDetailItemContentType({ "exercise" }, items)
            ) { index ->
                WorkoutDetailItemContent(items, onOpenExercise, viewModel, exerciseForOptions, setToEdit)(this, index)
            }
            // The header and the run rows are only added when at least one run record carries this
            // sessionId.
            if (linkedRuns.isNotEmpty()) {
                item(key = "runs_header") {
                    Text("Linked Runs", style = MaterialTheme.typography.labelMedium, color = TextSecondary)
                }
                linkedRuns.forEach { run ->
                    item(key = "run_${run.id}") { LinkedRunItem(onNavigateToRunDetail, run)(this) }
                }
            }
            // Extra space at the end so the last card can scroll above the bottom edge.
            item(key = "bottom_pad") { Spacer(modifier = Modifier.height(30.dp)) }
        }

        // Saving and deleting both null setToEdit afterwards, which closes the dialog; dismissing
        // does the same without any change.
        setToEdit.value?.let { (set, type) ->
            EditSetDialog(
                set = set,
                exerciseType = type,
                onDismiss = { setToEdit.value = null },
                onSave = { weight, reps, distance, duration, note ->
                    viewModel.updateExistingSet(set, weight, reps, distance, duration, note)
                    setToEdit.value = null
                },
                onDelete = {
                    viewModel.deleteExistingSet(set)
                    setToEdit.value = null
                }
            )
        }

        // Every option first nulls exerciseForOptions to close the sheet, then acts. Note and
        // replace hand off to their own overlays through noteFor and replaceFor.
        exerciseForOptions.value?.let { ex ->
            ModalBottomSheet(onDismissRequest = { exerciseForOptions.value = null }, containerColor = SurfaceDark) {
                Column(modifier = Modifier.padding(bottom = 24.dp)) {
                    Text(
                        ex.exercise.name,
                        style = MaterialTheme.typography.titleMedium,
                        color = TextPrimary,
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)
                    )
                    ExerciseOptionRow("Open exercise") { exerciseForOptions.value = null; onOpenExercise(ex.exercise) }
                    // The label depends only on whether this session's note is blank.
                    ExerciseOptionRow(if (ex.sessionExercise.sessionNote.isBlank()) "Add note" else "Edit note") {
                        exerciseForOptions.value = null
                        noteFor = ex
                    }
                    ExerciseOptionRow("Replace exercise") { exerciseForOptions.value = null; replaceFor = ex }
                    // Removal takes effect at once through the view model, with no confirmation
                    // step here.
                    ExerciseOptionRow("Remove from workout", DangerCoral) {
                        exerciseForOptions.value = null
                        viewModel.deleteExerciseFromPastSession(ex.sessionExercise.id)
                    }
                }
            }
        }

        noteFor?.let { ex ->
            // A session note is edited in place; a pinned note is the exercise's cues, so pinning
            // moves the text there and clears this session's note.
            val note = ex.sessionExercise.sessionNote
            // initialPinned is always false and the text starts from the session note. isEdit and
            // the Remove action exist only when that note is not blank. The third argument of
            // onSave is ignored.
            ExerciseNoteDialog(
                exerciseName = ex.exercise.name,
                initialText = note,
                initialPinned = false,
                isEdit = note.isNotBlank(),
                onDismiss = { noteFor = null },
                onSave = { text, pinned, _ ->
                    if (pinned) {
                        viewModel.saveExercisePinnedCues(ex.exercise.id, text)
                        // Only clears a session note that existed. For example, pinning "slow
                        // eccentric" from an existing note stores it as the exercise's cues and
                        // sets this session's note to "".
                        if (note.isNotBlank()) viewModel.updatePastSessionExerciseNote(ex.sessionExercise.id, "")
                    } else {
                        // Unpinned text, blank included, is written to this session's note as it
                        // is.
                        viewModel.updatePastSessionExerciseNote(ex.sessionExercise.id, text)
                    }
                    noteFor = null
                },
                onRemove = if (note.isNotBlank()) {
                    { viewModel.updatePastSessionExerciseNote(ex.sessionExercise.id, ""); noteFor = null }
                } else null
            )
        }

        // The exercise and usage flows are only collected while the replace sheet is open.
        replaceFor?.let { ex ->
            val exercises by viewModel.exercises.collectAsState()
            val usageStats by viewModel.usageStats.collectAsState()
            // The workout's gym id is passed to both replace paths along with the chosen or new
            // exercise.
            val locationId = details.session.locationId
            FuzzyExerciseSearchSheet(
                exercises = exercises,
                usageStats = usageStats,
                onDismiss = { replaceFor = null },
                onSelectExisting = { new ->
                    replaceFor = null
                    viewModel.replaceExerciseInPastSession(ex.sessionExercise.id, new, locationId)
                },
                onCreateNew = { name, type ->
                    replaceFor = null
                    viewModel.createAndReplaceExerciseInPastSession(ex.sessionExercise.id, name, type, locationId)
                }
            )
        }

        // Selecting a gym or using the current location writes straight to the session; onDismiss
        // is what closes the sheet.
        if (showGymPicker) {
            // Locations are collected only while the picker is shown.
            val locations by viewModel.locations.collectAsState()
            GymPickerSheet(
                title = "Workout gym",
                locations = locations,
                selectedId = details.session.locationId,
                onSelect = { viewModel.updateSessionLocationById(sessionId, it) },
                // The gym the last GPS fix matched, if any, becomes the workout's.
                onUseCurrentLocation = { viewModel.gpsMatch.value?.let { viewModel.updateSessionLocationById(sessionId, it.location) } },
                onQuickAddGym = { showQuickAddGym = true },
                onManageGyms = onManageGyms,
                onDismiss = { showGymPicker = false }
            )
        }

        // The new gym becomes the workout's once it is saved.
        if (showQuickAddGym) {
            // The saved gym from the dialog is assigned to this session right away; onDismiss only
            // closes the dialog.
            QuickAddGymDialog(viewModel, onRequestLocationPermission, onDismiss = { showQuickAddGym = false }) { saved ->
                viewModel.updateSessionLocationById(sessionId, saved)
            }
        }

        // Confirm stays disabled while the name is blank, including all-space names such as "  ".
        routineName?.let { name ->
            SetLogFormSheet(
                title = "Save as Routine",
                subtitle = "Each exercise keeps its set count and last set as targets",
                confirmEnabled = name.isNotBlank(),
                onConfirm = {
                    viewModel.saveSessionAsRoutine(details, name)
                    routineName = null
                },
                onDismiss = { routineName = null }
            ) {
                // Each keystroke writes back to routineName, which is also what keeps the sheet
                // open.
                OutlinedTextField(
                    value = name,
                    onValueChange = { routineName = it },
                    label = { Text("Routine name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}

/** The workout as text: its title, the session in the plain-text log format, then the totals. */
private fun workoutText(details: WorkoutSessionWithDetails): String {
    // The shared text uses the exact volume, while the summary tile uses the compact form.
    val volume = WorkoutSummaryFormatter.formatExactVolume(WorkoutSummaryFormatter.totalVolumeLbs(details))
    // The totals line reads as the set count, a middle dot, then the exact volume.
    val totals = "${WorkoutSummaryFormatter.totalSets(details)} sets · $volume"
    // The text has three parts on separate lines: the title, the session in PlainTextLogCodec's
    // format, then the totals line.
    return "${WorkoutSummaryFormatter.inferWorkoutTitle(details)}\n${PlainTextLogCodec.format(listOf(details))}\n$totals"
}

/**
 * Locale.US keeps day and month names in English whatever the device language; h and a give a
 * 12-hour clock with AM/PM.
 */
private val detailDateFmt = DateTimeFormatter.ofPattern("EEE, MMM d · h:mm a", Locale.US)

@Composable
private fun WorkoutDetailSummary(details: WorkoutSessionWithDetails, onOpenGymPicker: () -> Unit) {
    val session = details.session
    // The start time is shown in the device's current time zone.
    val started = Instant.ofEpochMilli(session.startedAt).atZone(ZoneId.systemDefault())
    // An unfinished session has no duration yet.
    val minutes = session.finishedAt?.let { ((it - session.startedAt).coerceAtLeast(0) / 60_000L).toInt() }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The date line is the tap target for the gym picker. A blank stored gym name shows as
        // "Unassigned".
        Text(
            "${started.format(detailDateFmt)} · ${session.locationNameSnapshot.ifBlank { "Unassigned" }}",
            style = MaterialTheme.typography.bodySmall,
            color = TextSecondary,
            modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onOpenGymPicker)
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            // The detail counts every exercise in the session, including exercises with no sets.
            ProgressKpiTile(
                label = "Sets",
                value = "${WorkoutSummaryFormatter.totalSets(details)}",
                detail = "${details.exercises.size} exercises",
                modifier = Modifier.weight(1f)
            )
            // Uses the compact volume form so the number fits the narrow tile.
            ProgressKpiTile(
                label = "Volume",
                value = WorkoutSummaryFormatter.formatCompactVolume(WorkoutSummaryFormatter.totalVolumeLbs(details)),
                detail = "${WorkoutSummaryFormatter.totalReps(details)} reps",
                modifier = Modifier.weight(1f)
            )
            // Minutes are whole minutes rounded down, and a negative span counts as 0. For
            // example, 3,725,000 ms elapsed gives 62 and shows "62m". An unfinished session shows
            // "—" and "In progress".
            ProgressKpiTile(
                label = "Time",
                value = minutes?.let { "${it}m" } ?: "—",
                detail = if (minutes == null) "In progress" else "Duration",
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * One exercise of the workout: the name opens the exercise, the menu shows its options, and each
 * set row opens that set for editing.
 */
@Composable
internal fun WorkoutDetailExerciseCard(
    item: SessionExerciseWithDetails,
    onOpenExercise: () -> Unit,
    onShowOptions: () -> Unit,
    onEditSet: (SetEntryEntity) -> Unit
) {
    // The card clips before drawing its background and border, so all three share the same 16 dp
    // rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(SurfaceDark)
            .border(1.dp, SurfaceOutline, RoundedCornerShape(16.dp))
            .padding(start = 14.dp, end = 4.dp, top = 6.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only this name column opens the exercise; the options button beside it stays a
            // separate tap target.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable(onClick = onOpenExercise)
                    .padding(vertical = 6.dp)
            ) {
                Text(
                    item.exercise.name,
                    style = MaterialTheme.typography.bodyLarge,
                    color = TextPrimary,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The machine name line only appears when one is stored for this session exercise.
                if (item.sessionExercise.machineName.isNotBlank()) {
                    Text(item.sessionExercise.machineName, style = MaterialTheme.typography.labelSmall, color = TextSecondary)
                }
            }
            IconButton(onClick = onShowOptions) {
                Icon(Icons.Filled.MoreVert, contentDescription = "Exercise options", tint = TextSecondary)
            }
        }
        // The session note shows in italics only when it is not blank.
        if (item.sessionExercise.sessionNote.isNotBlank()) {
            Text(
                item.sessionExercise.sessionNote,
                style = MaterialTheme.typography.bodySmall,
                color = TextSecondary,
                fontStyle = FontStyle.Italic,
                modifier = Modifier.padding(end = 10.dp)
            )
        }
        // An empty exercise shows this line instead, and the loop below then draws no rows.
        if (item.sets.isEmpty()) {
            Text("No sets logged", style = MaterialTheme.typography.bodySmall, color = TextSecondary)
        }
        // The numbers start at 1, following orderedSets, and tapping anywhere on a row sends that
        // set to onEditSet.
        item.orderedSets.forEachIndexed { index, set ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = 10.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { onEditSet(set) }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "${index + 1}",
                    style = MaterialTheme.typography.labelMedium,
                    color = TextSecondary,
                    modifier = Modifier.width(24.dp)
                )
                // "tnum" selects tabular digits, so the numbers line up from row to row.
                Text(
                    AutoPopulateEngine.formatSingleSet(item.exercise.type, set),
                    style = MaterialTheme.typography.bodyMedium.copy(fontFeatureSettings = "tnum"),
                    color = TextPrimary,
                    modifier = Modifier.weight(1f)
                )
                // A set's note is cut to a single line so every set row keeps the same height.
                if (set.note.isNotBlank()) {
                    Text(set.note, style = MaterialTheme.typography.labelSmall, color = TextSecondary, maxLines = 1)
                }
            }
        }
    }
}

/**
 * One full-width tappable line of the options sheet; color lets the removal option stand out in
 * DangerCoral.
 */
@Composable
private fun ExerciseOptionRow(label: String, color: androidx.compose.ui.graphics.Color = TextPrimary, onClick: () -> Unit) {
    Text(
        label,
        style = MaterialTheme.typography.bodyLarge,
        color = color,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 14.dp)
    )
}
