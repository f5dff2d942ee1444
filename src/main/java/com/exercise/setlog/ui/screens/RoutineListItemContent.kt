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
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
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
import com.exercise.setlog.data.model.RoutineEntity
import com.exercise.setlog.data.model.RoutineKind
import com.exercise.setlog.domain.MuscleGroup
import com.exercise.setlog.domain.RoutineProgress
import com.exercise.setlog.domain.RoutineTargetFormatter
import com.exercise.setlog.ui.theme.accentEmerald
import com.exercise.setlog.ui.theme.accentEmeraldDark
import com.exercise.setlog.ui.theme.surfaceDark
import com.exercise.setlog.ui.theme.surfaceOutline
import com.exercise.setlog.ui.theme.textPrimary
import com.exercise.setlog.ui.theme.textSecondary
import com.exercise.setlog.ui.viewmodel.SetLogViewModel

/**
 * This draws one routine card with a name, an optional badge, an exercise summary, reorder arrows
 * and edit.
 */
@Composable
fun LazyItemScope.RoutineListItemContent(
    index: Int,
    items: List<RoutineProgress>,
    onEditRoutine: (RoutineEntity) -> Unit,
    exercisesById: Map<String, ExerciseEntity>,
    list: List<RoutineProgress>,
    viewModel: SetLogViewModel
) {
    val progress = items[index]
    val routine = progress.routineWithItems.routine
    val orderedExercises = progress.routineWithItems.orderedItems
    val exercisesLabel = if (routine.routineKind == RoutineKind.RUN) {
        // A blank run goal falls back to a fixed label, so the second line is never empty.
        RoutineTargetFormatter.formatRunGoal(routine).ifBlank { "Run routine" }
    } else {
        // An exercise id that resolves gives its name. Otherwise the muscle group becomes "Any
        // <commonName>". A group string that MuscleGroup.valueOf rejects is dropped, and so is an
        // item with neither. For example, "Squat" and "Bench" give "Squat · Bench".
        orderedExercises.mapNotNull { item ->
            item.exerciseId?.let { exercisesById[it]?.name }
                ?: item.muscleGroup?.let { runCatching { "Any " + MuscleGroup.valueOf(it).commonName }.getOrNull() }
        }.joinToString(" · ").ifBlank { "No exercises yet" }
    }
    val onEditClick = { onEditRoutine(routine) }
    // Positions come from `list`, not `items`. getOrNull makes this a no-op on the first row,
    // where index - 1 is -1, or when the index is past the end.
    val moveUpClick = {
        val current = list.getOrNull(index)
        val target = list.getOrNull(index - 1)
        if (current != null && target != null) {
            val currentRoutine = current.routineWithItems.routine
            val targetRoutine = target.routineWithItems.routine
            // The swap reads both priorities before either update, so the second copy still gets
            // the first routine's original priority even though the first update has already been
            // issued.
            viewModel.updateRoutine(currentRoutine.copy(priority = targetRoutine.priority))
            viewModel.updateRoutine(targetRoutine.copy(priority = currentRoutine.priority))
        }
        Unit
    }
    // Mirrors moveUpClick. On the last row index + 1 is out of range, so nothing is updated.
    val moveDownClick = {
        val current = list.getOrNull(index)
        val target = list.getOrNull(index + 1)
        if (current != null && target != null) {
            val currentRoutine = current.routineWithItems.routine
            val targetRoutine = target.routineWithItems.routine
            viewModel.updateRoutine(currentRoutine.copy(priority = targetRoutine.priority))
            viewModel.updateRoutine(targetRoutine.copy(priority = currentRoutine.priority))
        }
        Unit
    }
    // Clip comes before background so the fill follows the rounded corners. Clickable comes before
    // padding so the padded edge also opens the editor.
    val cardModifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(16.dp))
        .background(surfaceDark)
        .border(1.dp, surfaceOutline, RoundedCornerShape(16.dp))
        .clickable(onClick = onEditClick)
        .padding(start = 16.dp, top = 12.dp, end = 6.dp, bottom = 12.dp)
    Row(
        modifier = cardModifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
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
                    color = textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (progress.isRecommended) {
                    // The badge shows only for the recommended routine. A missing reason shows
                    // "Next".
                    Text(
                        text = progress.reasonBadge ?: "Next",
                        style = MaterialTheme.typography.labelSmall,
                        color = accentEmerald,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(accentEmeraldDark.copy(alpha = 0.85f))
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    )
                }
            }
            Text(
                text = exercisesLabel,
                style = MaterialTheme.typography.bodySmall,
                color = textSecondary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }

        IconButton(
            onClick = moveUpClick,
            enabled = index > 0,
            modifier = Modifier.size(32.dp)
        ) {
            Icon(
                Icons.Default.KeyboardArrowUp,
                contentDescription = "Move up",
                tint = if (index > 0) textSecondary else textSecondary.copy(alpha = 0.3f),
                modifier = Modifier.size(20.dp)
            )
        }
        IconButton(
            onClick = moveDownClick,
            enabled = index < list.lastIndex,
            modifier = Modifier.size(32.dp)
        ) {
            Icon(
                Icons.Default.KeyboardArrowDown,
                contentDescription = "Move down",
                tint = if (index < list.lastIndex) textSecondary else textSecondary.copy(alpha = 0.3f),
                modifier = Modifier.size(20.dp)
            )
        }
        IconButton(
            onClick = onEditClick,
            modifier = Modifier.size(34.dp)
        ) {
            Icon(
                Icons.Default.Edit,
                contentDescription = "Edit",
                tint = textSecondary,
                modifier = Modifier.size(18.dp)
            )
        }
    }
}
