/*
 * Lets a user create a routine or edit one picked by id, holding the whole draft as Compose state
 * until it is saved. RoutineBuilderScreen reads routines, exercises and usage stats from the view
 * model. It seeds remembered draft state from the loaded routine, then renders a header, a
 * schedule card, and either run targets or exercise slot rows. Pickers append slots. A slot's
 * targets are edited in two steps: runRoutineBuilderAction copies them into shared editor fields,
 * then SlotTargetsDialog writes the parsed fields back into that slot. Pace text and unit toggles
 * go through parsePaceInput and formatPaceInput, so stored values stay in miles, pounds and
 * seconds per mile.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.RoutineItemEntity
import com.exercise.setlog.data.model.RoutineKind
import com.exercise.setlog.domain.DistanceUnit
import com.exercise.setlog.domain.MuscleGroup
import com.exercise.setlog.domain.RoutineScheduleUtils
import com.exercise.setlog.domain.RoutineTargetFormatter
import com.exercise.setlog.domain.UnitConversion
import com.exercise.setlog.domain.WeightUnit
import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.AccentEmeraldDark
import com.exercise.setlog.ui.theme.BgDark
import com.exercise.setlog.ui.theme.SurfaceDark
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.theme.TextSecondary
import com.exercise.setlog.ui.viewmodel.SetLogViewModel
import java.util.Locale

/**
 * Creates a routine (editRoutineId null) or edits the one with that id: name, Workout/Run kind,
 * schedule, then either exercise slots with targets or run targets. Save hands the stored id to
 * [onSaved]; an existing routine can also be deleted from the footer.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoutineBuilderScreen(
    viewModel: SetLogViewModel,
    editRoutineId: String?,
    onBack: () -> Unit,
    onSaved: (String) -> Unit,
) {
    // Reading with the delegate recomposes the screen on every emission of the routine list; the
    // remember keys below decide which emissions reset the draft.
    val routines by viewModel.routines.collectAsState()
    // Kept as a State rather than delegated, because the header item is handed the State object
    // itself and reads its value there.
    val allExercises = viewModel.exercises.collectAsState()
    val usageStats by viewModel.usageStats.collectAsState()
    // Null while creating, and while the routine list has not loaded yet.
    val existing = remember(editRoutineId, routines) {
        // An id that is not in the list gives null, so the screen shows no footer and starts an
        // empty draft until a matching routine arrives.
        editRoutineId?.let { id -> routines.firstOrNull { it.routine.id == id } }
    }
    // The draft is filled once per loaded routine, so later list emissions keep the user's edits.
    val loadKey = existing?.routine?.id
    val routine = existing?.routine
    val name = remember(loadKey) { mutableStateOf(routine?.name.orEmpty()) }
    val kind = remember(loadKey) { mutableStateOf(routine?.routineKind ?: RoutineKind.WORKOUT) }
    // Items are copied in the routine's own order into draft slots that keep their ids; with no
    // existing routine the list starts empty.
    val slots = remember(loadKey) { mutableStateOf(existing?.orderedItems.orEmpty().map { it.toDraftSlot() }) }
    // A mask of 0 means no weekday is scheduled, and a target of 0 shows as "Off" in the schedule
    // card.
    val preservedScheduledDaysMask = remember(loadKey) { mutableIntStateOf(routine?.scheduledDaysMask ?: 0) }
    val preservedTargetPerWeek = remember(loadKey) { mutableIntStateOf(routine?.targetPerWeek ?: 0) }
    // The run unit always starts as miles, even when editing, so the stored distance below is
    // formatted in miles to match it.
    val runDistanceUnit = remember(loadKey) { mutableStateOf(DistanceUnit.MI) }
    val runDistText = remember(loadKey) {
        // Stored miles become editable text; a routine without a distance target gives an empty
        // field.
        mutableStateOf(routine?.targetDistanceMiles?.let { UnitConversion.formatDistance(it, DistanceUnit.MI) }.orEmpty())
    }
    val runDurText = remember(loadKey) { mutableStateOf(routine?.targetDurationMinutes?.toString().orEmpty()) }
    // Stored seconds per mile become "m:ss" text, for example 530 becomes "8:50"; the field stays
    // empty when there is no pace target.
    val runPaceText = remember(loadKey) { mutableStateOf(routine?.targetPaceSecondsPerMile?.let(::formatPaceInput).orEmpty()) }

    // These flags are not keyed, so an open picker stays open when the loaded routine arrives and
    // the draft is reseeded.
    val showExercisePicker = remember { mutableStateOf(false) }
    val showMusclePicker = remember { mutableStateOf(false) }
    // The slot whose targets are being edited, and the editor's fields.
    val editingSlot = remember { mutableStateOf<DraftRoutineSlot?>(null) }
    // All slots share one set of editor fields; runRoutineBuilderAction overwrites them each time
    // a slot is opened, so stale text from the previous slot never shows.
    val setsText = remember { mutableStateOf("") }
    val repsText = remember { mutableStateOf("") }
    val weightText = remember { mutableStateOf("") }
    // Starts in pounds and is not keyed, so the unit chosen in the editor carries over from one
    // slot to the next.
    val weightUnit = remember { mutableStateOf(WeightUnit.LB) }
    val slotDistText = remember { mutableStateOf("") }
    val slotDurText = remember { mutableStateOf("") }
    val slotPaceText = remember { mutableStateOf("") }
    // Rebuilt only when the exercise list changes; it resolves each slot's exercise id for titles,
    // the cardio check and the editor's title.
    val exercisesById = remember(allExercises.value) { allExercises.value.associateBy { it.id } }

    // The top bar actions receive every draft state along with onSaved, because they need the
    // whole draft and not just what this column shows.
    Scaffold(
        containerColor = BgDark,
        topBar = {
            TopAppBar(
                title = { RoutineTitle(existing).invoke() },
                navigationIcon = { BackButton(onBack).invoke() },
                actions = {
                    TopBarActions(
                        existing, viewModel, onSaved, name, kind, slots, preservedScheduledDaysMask,
                        preservedTargetPerWeek, runDistText, runDistanceUnit, runDurText, runPaceText,
                    ).invoke(this)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = BgDark,
                    titleContentColor = TextPrimary,
                    navigationIconContentColor = TextPrimary,
                ),
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Fixed string keys keep the header, schedule, run, pickers and footer items distinct
            // from the per-slot keys built from slot ids.
            item(key = "header") {
                RoutineBuilderItemContent(
                    existing, kind, name, slots, runDistText, allExercises, runDistanceUnit, runDurText, runPaceText,
                ).invoke(this)
            }
            // The schedule card edits the preserved mask and weekly target in place.
            item(key = "schedule") { RoutineScheduleCard(preservedScheduledDaysMask, preservedTargetPerWeek) }
            // A run routine shows run targets instead of slots and pickers, but the slot list
            // stays in state, so switching back to Workout shows it again.
            if (kind.value == RoutineKind.RUN) {
                item(key = "run") { RunTargetsItem(runDistanceUnit, runDistText, runPaceText, runDurText) }
            } else {
                // The rows use this snapshot; move and remove build their new list from it by
                // index, and then replace the state's value.
                val list = slots.value
                // The key lambda yields each slot's id, so a row keeps its identity when it moves
                // and two slots for the same exercise stay separate.
                items(
                    list.size,
                    key = RoutineItemsKey({ _, slot -> (slot as DraftRoutineSlot).id }, list),
                    contentType = RoutineItemsContentType(list),
                ) { index ->
                    val slot = list[index]
                    // Moving removes the slot at its index and inserts it at the target index, so
                    // for [A, B, C] moving index 2 up gives [A, C, B]. Remove drops the slot by
                    // id. Muscle-group slots have no exercise id, so their exercise is null.
                    DraftSlotRow(
                        slot = slot,
                        exercise = slot.exerciseId?.let(exercisesById::get),
                        index = index,
                        lastIndex = list.lastIndex,
                        onEdit = RoutineBuilderAction(
                            { s: DraftRoutineSlot -> editingSlot.value = s }, slot, setsText, repsText, weightText,
                            weightUnit, slotDistText, slotDurText, slotPaceText, runDistanceUnit,
                        ),
                        onMove = { to -> slots.value = list.toMutableList().apply { add(to, removeAt(index)) } },
                        onRemove = { slots.value = list.filterNot { it.id == slot.id } },
                    )
                }
                // Only Workout routines show the buttons that open the exercise and muscle-group
                // pickers.
                item(key = "pickers") { PickerButtonRow(viewModel, showExercisePicker, showMusclePicker).invoke(this) }
            }
            // Only an existing routine gets the footer, which is where deletion is offered.
            if (existing != null) {
                item(key = "footer") { RoutineBuilderFooter(viewModel, existing, onBack).invoke(this) }
            }
        }
    }

    // A chosen exercise is appended as a new slot with no duplicate check, so the same exercise
    // can appear twice. For a new exercise the sheet closes at once, and the slot is appended only
    // when the view model calls back with the created entity.
    if (showExercisePicker.value) {
        val close = { showExercisePicker.value = false }
        FuzzyExerciseSearchSheet(
            exercises = allExercises.value,
            usageStats = usageStats,
            onDismiss = close,
            onSelectExisting = { exercise ->
                slots.value = slots.value + DraftRoutineSlot(exerciseId = exercise.id)
                close()
            },
            onCreateNew = { newName, type ->
                viewModel.createExerciseOnly(newName, type) { created ->
                    slots.value = slots.value + DraftRoutineSlot(exerciseId = created.id)
                }
                close()
            },
        )
    }
    // Picking a group appends an "Any <group>" slot and closes the dialog; dismissing adds
    // nothing.
    if (showMusclePicker.value) {
        MuscleGroupPickerDialog(
            onDismiss = { showMusclePicker.value = false },
            onPick = { group ->
                slots.value = slots.value + DraftRoutineSlot(muscleGroup = group)
                showMusclePicker.value = false
            },
        )
    }
    // The editor is shown whenever a slot is set. Only a slot whose exercise resolves to CARDIO is
    // treated as cardio, so muscle-group slots and unknown exercises get the sets, reps and weight
    // editor.
    editingSlot.value?.let { slot ->
        val cardio = slot.exerciseId?.let(exercisesById::get)?.type == ExerciseType.CARDIO
        SlotTargetsDialog(
            title = slotTitle(slot, exercisesById[slot.exerciseId]),
            cardio = cardio,
            setsText = setsText, repsText = repsText, weightText = weightText, weightUnit = weightUnit,
            distText = slotDistText, durText = slotDurText, paceText = slotPaceText, distanceUnit = runDistanceUnit,
            onDismiss = { editingSlot.value = null },
            onSave = {
                val edited = if (cardio) {
                    // Only the cardio targets are replaced, and the strength targets carry over
                    // unchanged. Blank or malformed text parses to null, which clears that target.
                    // Distance and pace are converted from the shown unit back to miles and
                    // seconds per mile.
                    slot.copy(
                        targetDistanceMiles = slotDistText.value.toDoubleOrNull()
                            ?.let { UnitConversion.displayToMiles(it, runDistanceUnit.value) },
                        targetDurationMinutes = slotDurText.value.toIntOrNull(),
                        targetPaceSecondsPerMile = parsePaceInput(slotPaceText.value)
                            ?.let { UnitConversion.displayPaceToSecPerMile(it, runDistanceUnit.value) },
                    )
                } else {
                    // Only the strength targets are replaced. The weight typed in the chosen unit
                    // is stored as pounds, and blank or malformed fields clear their target.
                    slot.copy(
                        targetSets = setsText.value.toIntOrNull(),
                        targetReps = repsText.value.toIntOrNull(),
                        targetWeightLbs = weightText.value.toDoubleOrNull()
                            ?.let { UnitConversion.displayToLbs(it, weightUnit.value) },
                    )
                }
                // The slot keeps its id and place, so saving keeps the routine item's id and order.
                slots.value = slots.value.map { if (it.id == slot.id) edited else it }
                editingSlot.value = null
            },
        )
    }
}

/**
 * Opens the target editor for [slot]: its targets go into the editor's fields, shown in the chosen
 * weight and distance units, then [onEdit] receives the slot.
 */
internal fun runRoutineBuilderAction(
    onEdit: (DraftRoutineSlot) -> Unit,
    slot: DraftRoutineSlot,
    setsText: MutableState<String>,
    repsText: MutableState<String>,
    weightText: MutableState<String>,
    weightUnit: MutableState<WeightUnit>,
    distText: MutableState<String>,
    durText: MutableState<String>,
    paceText: MutableState<String>,
    distanceUnit: MutableState<DistanceUnit>,
) {
    // Every field is filled, cardio and strength alike, because the dialog picks which ones to
    // show only after the slot is known; a missing target becomes an empty field.
    setsText.value = slot.targetSets?.toString().orEmpty()
    repsText.value = slot.targetReps?.toString().orEmpty()
    // The weight is shown in whatever unit the editor last used, not always in pounds.
    weightText.value = slot.targetWeightLbs?.let { UnitConversion.formatWeight(it, weightUnit.value) }.orEmpty()
    distText.value = slot.targetDistanceMiles?.let { UnitConversion.formatDistance(it, distanceUnit.value) }.orEmpty()
    durText.value = slot.targetDurationMinutes?.toString().orEmpty()
    // The stored seconds per mile are converted to the current distance unit before being
    // formatted as "m:ss".
    paceText.value = slot.targetPaceSecondsPerMile
        ?.let { formatPaceInput(UnitConversion.paceSecPerMileToDisplay(it, distanceUnit.value)) }.orEmpty()
    // The slot is handed on last, so the dialog's first frame already shows the refreshed fields.
    onEdit(slot)
}

/** "m:ss" or plain minutes to seconds per unit; blank, malformed or zero gives null. */
internal fun parsePaceInput(text: String): Int? {
    // Whitespace is trimmed first. A single part is whole minutes, two parts are minutes and
    // seconds, and any other count gives null.
    val parts = text.trim().split(':')
    val seconds = when (parts.size) {
        // Plain minutes are multiplied out, so "8" gives 480; blank text splits into one empty
        // part, which fails to parse.
        1 -> parts[0].toIntOrNull()?.times(60)
        2 -> {
            // An empty minutes part counts as 0, so ":45" gives 45.
            val m = parts[0].ifEmpty { "0" }.toIntOrNull()
            // Seconds of 60 or more are rejected, so "8:75" gives null; a single digit is
            // accepted, so "8:5" gives 485.
            val s = parts[1].toIntOrNull()?.takeIf { it < 60 }
            if (m == null || s == null) null else m * 60 + s
        }
        else -> null
    }
    // A zero or negative total, such as "0:00", gives null, so no pace target is set.
    return seconds?.takeIf { it > 0 }
}

/**
 * Whole minutes, then the seconds padded to two digits: 530 gives "8:50" and 65 gives "1:05". The
 * US locale keeps the digits ASCII so that parsePaceInput can read them back.
 */
private fun formatPaceInput(secondsPerUnit: Int): String =
    String.format(Locale.US, "%d:%02d", secondsPerUnit / 60, secondsPerUnit % 60)

/**
 * The item's id is kept so the saved routine can reuse it. A stored muscle-group name that is not
 * an enum constant would make valueOf throw, so runCatching turns it into null instead.
 */
private fun RoutineItemEntity.toDraftSlot() = DraftRoutineSlot(
    id = id,
    exerciseId = exerciseId,
    muscleGroup = muscleGroup?.let { runCatching { MuscleGroup.valueOf(it) }.getOrNull() },
    targetSets = targetSets,
    targetReps = targetReps,
    targetWeightLbs = targetWeightLbs,
    targetDistanceMiles = targetDistanceMiles,
    targetDurationMinutes = targetDurationMinutes,
    targetPaceSecondsPerMile = targetPaceSecondsPerMile,
)

/**
 * Falls back from the exercise name, to "Any " plus the group's common name, to "Exercise" when
 * neither is known, for example while a newly created exercise is not yet in the list.
 */
private fun slotTitle(slot: DraftRoutineSlot, exercise: ExerciseEntity?): String =
    exercise?.name ?: slot.muscleGroup?.let { "Any " + it.commonName } ?: "Exercise"

/** One exercise slot: tap to edit its targets, arrows to move it, × to remove it. */
@Composable
private fun DraftSlotRow(
    slot: DraftRoutineSlot,
    exercise: ExerciseEntity?,
    index: Int,
    lastIndex: Int,
    onEdit: () -> Any,
    onMove: (Int) -> Unit,
    onRemove: () -> Unit,
) {
    // The shared formatter takes an entity, so the draft is converted with an empty string and the
    // row index; a blank result shows the hint text in the secondary colour.
    val target = RoutineTargetFormatter.formatItemTarget(slot.toEntity("", index))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(SurfaceDark)
            .border(1.dp, SurfaceOutline, RoundedCornerShape(14.dp))
            .clickable { onEdit() }
            .padding(start = 14.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column takes the leftover width, which keeps the three buttons at the row's
        // end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(slotTitle(slot, exercise), color = TextPrimary, style = MaterialTheme.typography.titleMedium)
            Text(
                target.ifBlank { "Tap to set targets" },
                color = if (target.isBlank()) TextSecondary else AccentEmerald,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // Up is disabled on the first row, and its tint dims to match.
        IconButton(onClick = { onMove(index - 1) }, enabled = index > 0, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Default.KeyboardArrowUp, "Move up", tint = if (index > 0) TextSecondary else SurfaceOutline)
        }
        // Down is disabled on the last row, so a single slot can move neither way.
        IconButton(onClick = { onMove(index + 1) }, enabled = index < lastIndex, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Default.KeyboardArrowDown, "Move down", tint = if (index < lastIndex) TextSecondary else SurfaceOutline)
        }
        // Removal has no confirmation.
        IconButton(onClick = onRemove, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Default.Close, "Remove", tint = TextSecondary, modifier = Modifier.size(18.dp))
        }
    }
}

/** Scheduled weekdays and sessions per week, which the recommender reads. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RoutineScheduleCard(daysMask: MutableIntState, targetPerWeek: MutableIntState) {
    // Card styling matches the slot rows, with a larger corner radius.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(SurfaceDark)
            .border(1.dp, SurfaceOutline, RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Schedule", color = TextPrimary, style = MaterialTheme.typography.titleMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each day pill shows whether that day's bit is set in the mask, and a tap toggles
            // only that day.
            RoutineScheduleUtils.getOrderedDays().forEach { day ->
                CalmSelectablePill(
                    RoutineScheduleUtils.threeLetterLabel(day),
                    RoutineScheduleUtils.isScheduledOn(daysMask.intValue, day),
                ) { daysMask.intValue = RoutineScheduleUtils.toggleDay(daysMask.intValue, day) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Target per week", color = TextSecondary, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            // Decrement stops at 0, which the label shows as "Off".
            TextButton(onClick = { targetPerWeek.intValue = (targetPerWeek.intValue - 1).coerceAtLeast(0) }) { Text("−") }
            Text(
                if (targetPerWeek.intValue == 0) "Off" else "${targetPerWeek.intValue}×",
                color = TextPrimary,
                fontWeight = FontWeight.SemiBold,
            )
            // Increment stops at 7, so pressing + at 7 leaves it at 7.
            TextButton(onClick = { targetPerWeek.intValue = (targetPerWeek.intValue + 1).coerceAtMost(7) }) { Text("+") }
        }
    }
}

/**
 * Picking takes two steps: a pill only highlights a group, and the confirm button passes it on,
 * staying disabled until something is highlighted.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MuscleGroupPickerDialog(onDismiss: () -> Unit, onPick: (MuscleGroup) -> Unit) {
    // Held only while the dialog is composed, so every opening starts with nothing highlighted.
    val highlighted = remember { mutableStateOf<MuscleGroup?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = SurfaceDark,
        title = { Text("Pick a muscle group", color = TextPrimary) },
        text = {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                MuscleGroupPillsContent(highlighted).invoke(this)
            }
        },
        confirmButton = {
            TextButton(onClick = { highlighted.value?.let(onPick) }, enabled = highlighted.value != null) {
                // The confirm label is built from the highlighted group.
                HighlightedGroupLabel(highlighted).invoke(this)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * Edits only the shared text states. Nothing is parsed here; onSave in the screen parses them and
 * writes the slot.
 */
@Composable
private fun SlotTargetsDialog(
    title: String,
    cardio: Boolean,
    setsText: MutableState<String>,
    repsText: MutableState<String>,
    weightText: MutableState<String>,
    weightUnit: MutableState<WeightUnit>,
    distText: MutableState<String>,
    durText: MutableState<String>,
    paceText: MutableState<String>,
    distanceUnit: MutableState<DistanceUnit>,
    onDismiss: () -> Unit,
    onSave: () -> Unit,
) {
    // Only digits pass, so signs and decimals cannot be typed into the whole-number fields.
    val digits = { s: String -> s.filter(Char::isDigit) }
    // Digits and dots pass; text with more than one dot still parses to null on save and clears
    // that target.
    val decimal = { s: String -> s.filter { it.isDigit() || it == '.' } }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = SurfaceDark,
        title = { Text(title, color = TextPrimary) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Cardio shows distance, duration and pace; everything else shows sets, reps and
                // weight.
                if (cardio) {
                    // The distance field's trailing button switches the unit and converts both the
                    // distance and the pace text.
                    TargetField(distText, { DistanceUnitLabel(distanceUnit) }, decimal, KeyboardType.Decimal) {
                        DistanceUnitToggle(distanceUnit, distText, paceText)
                    }
                    TargetField(durText, { DurationFieldLabel() }, digits, KeyboardType.Number)
                    // Digits and the colon pass, with a Text keyboard so that the colon can be
                    // typed for "m:ss".
                    TargetField(paceText, { PaceFieldLabel(distanceUnit) }, { s -> s.filter { it.isDigit() || it == ':' } }, KeyboardType.Text)
                } else {
                    TargetField(setsText, { Text("Sets") }, digits, KeyboardType.Number)
                    TargetField(repsText, { Text("Reps") }, digits, KeyboardType.Number)
                    TargetField(weightText, { Text("Weight (${weightUnit.value.label})") }, decimal, KeyboardType.Decimal) {
                        // The typed weight is read in the old unit, converted through pounds and
                        // reformatted in the new one; text that does not parse becomes empty.
                        TextButton(onClick = {
                            val old = weightUnit.value
                            weightUnit.value = old.toggle()
                            weightText.value = weightText.value.toDoubleOrNull()
                                ?.let { UnitConversion.formatWeight(UnitConversion.displayToLbs(it, old), weightUnit.value) }
                                .orEmpty()
                        }) { Text(weightUnit.value.label, color = AccentEmerald) }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onSave) { Text("Done", color = AccentEmerald) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

@Composable
private fun TargetField(
    state: MutableState<String>,
    label: @Composable () -> Unit,
    filter: (String) -> String,
    keyboardType: KeyboardType,
    trailing: (@Composable () -> Unit)? = null,
) {
    // Every change, typed or pasted, passes through the filter, so the state only ever holds
    // filtered text.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = filter(it) },
        label = label,
        trailingIcon = trailing,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = calmDarkTextFieldColors(),
    )
}

/** Outlined field colours for the dark cards: emerald when focused, quiet outline otherwise. */
@Composable
internal fun calmDarkTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = TextPrimary,
    unfocusedTextColor = TextPrimary,
    focusedContainerColor = BgDark,
    unfocusedContainerColor = BgDark,
    cursorColor = AccentEmerald,
    focusedBorderColor = AccentEmerald,
    unfocusedBorderColor = SurfaceOutline,
    focusedLabelColor = AccentEmerald,
    unfocusedLabelColor = TextSecondary,
    focusedPlaceholderColor = TextSecondary.copy(alpha = 0.6f),
    unfocusedPlaceholderColor = TextSecondary.copy(alpha = 0.6f),
)

/** A rounded choice pill: emerald fill and outline when selected. */
@Composable
internal fun CalmSelectablePill(label: String, selected: Boolean, onClick: () -> Unit) {
    // A 50 percent corner radius rounds both ends fully, whatever the text width.
    Text(
        text = label,
        color = if (selected) AccentEmerald else TextSecondary,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) AccentEmeraldDark else BgDark)
            .border(1.dp, if (selected) AccentEmerald.copy(alpha = 0.7f) else SurfaceOutline, RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
    )
}

/**
 * Names the placeholder cycles through for Workout routines.
 */
private val WORKOUT_NAME_EXAMPLES = listOf("Push Day", "Pull Day", "Leg Day", "Upper Body", "Full Body")
/**
 * Names the placeholder cycles through for Run routines.
 */
private val RUN_NAME_EXAMPLES = listOf("Easy 5K", "Long Run", "Tempo Run", "Recovery Jog")

/** Placeholder that fades through example names for the current kind; a new key restarts it. */
@Composable
internal fun AnimatedRoutineNamePlaceholder(cycleKey: RoutineKind) {
    // Any kind other than RUN uses the workout names.
    val examples = if (cycleKey == RoutineKind.RUN) RUN_NAME_EXAMPLES else WORKOUT_NAME_EXAMPLES
    // Keying on the kind restarts the transition from the first name when the kind changes.
    key(cycleKey) {
        // The position climbs linearly from 0 to the list size over 2200 ms per name and then
        // restarts, so five workout names take 11000 ms.
        val position by rememberInfiniteTransition(label = "routineName").animateFloat(
            initialValue = 0f,
            targetValue = examples.size.toFloat(),
            animationSpec = infiniteRepeatable(tween(examples.size * 2200, easing = LinearEasing), RepeatMode.Restart),
            label = "routineNameIndex",
        )
        // Truncating picks the current name, and the clamp maps a position equal to the size, such
        // as 5.0 for five names, to the last index 4; Crossfade fades whenever that name changes.
        Crossfade(targetState = examples[position.toInt().coerceIn(0, examples.lastIndex)], label = "routineNameFade") {
            Text("e.g. $it", color = TextSecondary.copy(alpha = 0.6f))
        }
    }
}

/** One quick-start template: a name and the exercises (by name, else their muscle group) or a run. */
private class QuickStartTemplate(
    val label: String,
    val kind: RoutineKind,
    val exercises: List<Pair<String, MuscleGroup>> = emptyList(),
    val runKm: Double? = null,
    val runMinutes: Int? = null,
)

/**
 * Workout templates name four exercises, each with a fallback group; run templates set either a
 * distance in km or a duration in minutes.
 */
private val QUICK_START_TEMPLATES = listOf(
    QuickStartTemplate(
        "Push", RoutineKind.WORKOUT,
        listOf("Bench Press" to MuscleGroup.CHEST, "Overhead Press" to MuscleGroup.FRONT_DELTS,
            "Lateral Raises" to MuscleGroup.SIDE_DELTS, "Tricep Cables" to MuscleGroup.TRICEPS),
    ),
    QuickStartTemplate(
        "Pull", RoutineKind.WORKOUT,
        listOf("Lat Pulldown" to MuscleGroup.LATS, "Barbell Row" to MuscleGroup.MID_BACK,
            "Face Pulls" to MuscleGroup.REAR_DELTS, "Bicep Curls" to MuscleGroup.BICEPS),
    ),
    QuickStartTemplate(
        "Legs", RoutineKind.WORKOUT,
        listOf("Squat" to MuscleGroup.QUADS, "Romanian Deadlift" to MuscleGroup.HAMSTRINGS,
            "Leg Press" to MuscleGroup.QUADS, "Standing Calf Raise" to MuscleGroup.CALVES),
    ),
    QuickStartTemplate("5K Run", RoutineKind.RUN, runKm = 5.0),
    QuickStartTemplate("Easy 30 min", RoutineKind.RUN, runMinutes = 30),
)

/**
 * Chips that fill a fresh routine from a template: name, kind, and either slots (an exercise found
 * by name, else an "Any <group>" slot) or run targets in the current distance unit.
 */
@Composable
internal fun QuickStartChips(
    allExercises: List<ExerciseEntity>,
    nameState: MutableState<String>,
    kindState: MutableState<RoutineKind>,
    runDistanceUnit: MutableState<DistanceUnit>,
    runDistText: MutableState<String>,
    runDurText: MutableState<String>,
    runPaceText: MutableState<String>,
    slots: MutableState<List<DraftRoutineSlot>>,
) {
    // Matching ignores case; if two exercises share a lowercased name, the later one in the list
    // wins.
    val byName = remember(allExercises) { allExercises.associateBy { it.name.lowercase(Locale.US) } }
    QUICK_START_TEMPLATES.forEach { template ->
        CalmSelectablePill(template.label, selected = false) {
            // A name the user has already typed is kept; only a blank name takes the template's
            // label.
            if (nameState.value.isBlank()) nameState.value = template.label
            kindState.value = template.kind
            // The run branch leaves the slots alone and only rewrites the run fields.
            if (template.kind == RoutineKind.RUN) {
                // Kilometres are converted to miles and then shown in the current unit; a template
                // without a distance clears the field.
                runDistText.value = template.runKm
                    ?.let { UnitConversion.formatDistance(UnitConversion.displayToMiles(it, DistanceUnit.KM), runDistanceUnit.value) }
                    .orEmpty()
                runDurText.value = template.runMinutes?.toString().orEmpty()
                // Pace is always cleared, since no template sets one.
                runPaceText.value = ""
            } else {
                // The workout branch replaces the whole slot list rather than appending to it, and
                // leaves the run fields as they were.
                slots.value = template.exercises.map { (exerciseName, group) ->
                    val exercise = byName[exerciseName.lowercase(Locale.US)]
                    if (exercise != null) DraftRoutineSlot(exerciseId = exercise.id) else DraftRoutineSlot(muscleGroup = group)
                }
            }
        }
    }
}

/** Common race distances, written into the distance field in the current unit. */
@Composable
internal fun RunTargetChips(unit: MutableState<DistanceUnit>, distText: MutableState<String>) {
    // The half marathon is 21.0975 km; each chip's text is recomputed in the current unit on every
    // composition.
    listOf("5K" to 5.0, "10K" to 10.0, "Half" to 21.0975).forEach { (label, km) ->
        val text = UnitConversion.formatDistance(UnitConversion.displayToMiles(km, DistanceUnit.KM), unit.value)
        // A chip shows as selected only when the field holds exactly its formatted text, so a
        // value typed with other formatting does not highlight it.
        CalmSelectablePill(label, distText.value == text) { distText.value = text }
    }
}

@Composable
internal fun DistanceUnitLabel(unit: MutableState<DistanceUnit>) {
    // Reading the unit state here makes the label follow the toggle.
    Text("Distance (${unit.value.label})")
}

/** Switches mi/km and converts the distance and pace already typed, so the targets stay the same. */
@Composable
internal fun DistanceUnitToggle(
    unit: MutableState<DistanceUnit>,
    distText: MutableState<String>,
    paceText: MutableState<String>,
) {
    // Both conversions use the captured old and new units, so the order of the writes below does
    // not change their results.
    TextButton(onClick = {
        val old = unit.value
        val new = old.toggle()
        distText.value.toDoubleOrNull()?.let {
            // The distance goes through miles; text that does not parse is left untouched.
            distText.value = UnitConversion.formatDistance(UnitConversion.displayToMiles(it, old), new)
        }
        parsePaceInput(paceText.value)?.let {
            // The pace goes through seconds per mile and is reformatted, so "8" entered in one
            // unit comes back as "m:ss" in the other; an unparsable pace is left as typed.
            paceText.value = formatPaceInput(
                UnitConversion.paceSecPerMileToDisplay(UnitConversion.displayPaceToSecPerMile(it, old), new),
            )
        }
        unit.value = new
    }) {
        // The button shows the current unit; tapping it switches to the other.
        Text(unit.value.label, color = AccentEmerald, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun DurationFieldLabel() {
    // The duration is whole minutes, whatever distance unit is in use.
    Text("Duration (min)")
}

@Composable
internal fun PaceFieldLabel(unit: MutableState<DistanceUnit>) {
    // The label follows the distance unit, matching the per-unit pace that parsePaceInput reads.
    Text("Target pace (min/${unit.value.label})")
}

@Composable
internal fun PaceFieldPlaceholder(unit: MutableState<DistanceUnit>) {
    // The example pace changes with the unit, so it reads sensibly as per km or per mile.
    Text(if (unit.value == DistanceUnit.KM) "e.g. 5:30" else "e.g. 8:50", color = TextSecondary.copy(alpha = 0.6f))
}
