/*
 * Renders one routine card in a lazy list: the name with an optional recommendation badge, a
 * summary of what the routine contains, and buttons to move the routine up or down or to edit it.
 * The entry at `index` in `items` supplies what is shown. `list` decides which move buttons are
 * enabled and is passed, with `viewModel`, to the move actions. The card tap and the edit button
 * each build their own handler from `onEditRoutine` and the routine.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.AccentEmeraldDark
import com.exercise.setlog.ui.theme.SurfaceDark
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.theme.TextSecondary
import com.exercise.setlog.ui.viewmodel.SetLogViewModel

@Composable
fun LazyItemScope.RoutineListItemContent(
    index: Int,
    items: List<RoutineProgress>,
    onEditRoutine: (String) -> Unit,
    exercisesById: Map<String, ExerciseEntity>,
    list: List<RoutineProgress>,
    viewModel: SetLogViewModel
) {
    // `index` must be a valid position in `items`, or this lookup throws.
    val progress = items[index]
    val routine = progress.routineWithItems.routine
    val orderedExercises = progress.routineWithItems.orderedItems
    // Run routines show the formatted run goal, or "Run routine" when that goal is blank.
    val exercisesLabel = if (routine.routineKind == RoutineKind.RUN) {
        RoutineTargetFormatter.formatRunGoal(routine).ifBlank { "Run routine" }
    } else {
        // A known exercise id gives that exercise's name. If the id is absent or unknown in
        // `exercisesById`, a muscle group string that parses as a `MuscleGroup` constant gives
        // "Any " plus its common name. Items matching neither are dropped, so an item naming
        // "Squat" and one with an unparsable group yield just "Squat". An empty result becomes "No
        // exercises yet".
        orderedExercises.mapNotNull { item ->
            item.exerciseId?.let { exercisesById[it]?.name }
                ?: item.muscleGroup?.let { runCatching { "Any " + MuscleGroup.valueOf(it).commonName }.getOrNull() }
        }.joinToString(" · ").ifBlank { "No exercises yet" }
    }
    // This handler serves the whole card surface; the edit icon builds a separate one from
    // `EditRoutineMenuClick`.
    val onEditClick = EditRoutineClick(onEditRoutine, routine)
    // Reordering sends the whole id list in the new order; positions come from `list`, not
    // `items`. The actions do nothing on the first row (up) and the last row (down).
    val moveUpClick = MoveUpAction(index, list, viewModel)
    val moveDownClick = MoveDownAction(index, list, viewModel)
    // `clip` comes before `background` so the fill follows the rounded corners. `clickable` comes
    // before `padding` so the tap area includes the padded edge.
    val cardModifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(16.dp))
        .background(SurfaceDark)
        .border(1.dp, SurfaceOutline, RoundedCornerShape(16.dp))
        .clickable(onClick = onEditClick)
        .padding(start = 16.dp, top = 12.dp, end = 6.dp, bottom = 12.dp)
    Row(
        modifier = cardModifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives the text column all the width left after the three fixed-size buttons, so
        // long names ellipsize instead of pushing the buttons off.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = routine.name,
                    style = MaterialTheme.typography.titleMedium,
                    color = TextPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Only recommended routines get a badge, and its text falls back to "Next" when
                // `reasonBadge` is null.
                if (progress.isRecommended) {
                    Text(
                        text = progress.reasonBadge ?: "Next",
                        style = MaterialTheme.typography.labelSmall,
                        color = AccentEmerald,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(AccentEmeraldDark.copy(alpha = 0.85f))
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    )
                }
            }
            Text(
                text = exercisesLabel,
                style = MaterialTheme.typography.bodySmall,
                color = TextSecondary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }

        // Besides the actions ignoring edge rows, the buttons are also disabled there. Up checks
        // `index > 0`, while down compares against `list.lastIndex`.
        IconButton(
            onClick = moveUpClick,
            enabled = index > 0,
            modifier = Modifier.size(32.dp)
        ) {
            // `MoveUpIcon` returns composable content that is invoked here as the button body.
            MoveUpIcon(index).invoke()
        }
        IconButton(
            onClick = moveDownClick,
            enabled = index < list.lastIndex,
            modifier = Modifier.size(32.dp)
        ) {
            MoveDownIcon(index, list).invoke()
        }
        // The edit button is 34dp, slightly larger than the 32dp move buttons, and opens the same
        // routine as a card tap.
        IconButton(
            onClick = EditRoutineMenuClick(onEditRoutine, routine),
            modifier = Modifier.size(34.dp)
        ) {
            Icon(
                Icons.Default.Edit,
                contentDescription = "Edit",
                tint = TextSecondary,
                modifier = Modifier.size(18.dp)
            )
        }
    }
}
