/*
 * Renders the row for one index of the active workout's routine list as a lazy-list item: a thin
 * divider above every row but the first, then a full-width clickable row with a title, a subtitle
 * and a trailing icon. Each routine item is first classed as a muscle slot or as a concrete
 * exercise, and that one flag then picks the title, subtitle wording, accent colour and icon. The
 * click handler comes from muscleSlotClick, which also gets the shared activeMuscleSlotSearch
 * state and the view model.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.RoutineItemEntity
import com.exercise.setlog.domain.MuscleGroup
import com.exercise.setlog.domain.RoutineTargetFormatter
import com.exercise.setlog.ui.theme.AccentBlue
import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.viewmodel.SetLogViewModel

internal class ActiveWorkoutItemContent(
    private val items: List<RoutineItemEntity>,
    private val viewModel: SetLogViewModel,
    private val exercisesById: Map<String, ExerciseEntity>,
    private val gymLabel: String?,
    private val activeMuscleSlotSearch: MutableState<Pair<RoutineItemEntity, MuscleGroup>?>
) {
        @Composable
        operator fun invoke(scope: LazyItemScope, index: Int) {
            // The index must lie within items; anything else makes this lookup throw.
            val item = items[index]
            if (index > 0) {
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    thickness = 0.5.dp,
                    color = SurfaceOutline.copy(alpha = 0.45f)
                )
            }
            // A stored group name that matches no MuscleGroup constant turns into null instead of
            // throwing, so such a row is shown as an exercise row.
            val muscleGroup = item.muscleGroup?.let {
                runCatching { MuscleGroup.valueOf(it) }.getOrNull()
            }
            // A null exerciseId and an id that exercisesById lacks both give null here, so either
            // one can make a row a muscle slot.
            val itemExercise = item.exerciseId?.let(exercisesById::get)
            // A slot with only a muscle group and no resolved exercise lets the user pick one
            val isMuscleSlot = muscleGroup != null && itemExercise == null
            // The !! cannot fail, because isMuscleSlot is only true when muscleGroup is non-null.
            val title = if (isMuscleSlot) {
                "Any ${muscleGroup!!.commonName}"
            } else {
                // Used when no exercise resolved and no valid muscle group exists, so the row
                // still has a title.
                itemExercise?.name ?: "Exercise"
            }
            val target = RoutineTargetFormatter.formatItemTarget(item)
            // With a target T on a muscle slot and gymLabel "Home" this gives "T · Pick at Home";
            // a blank target drops the separator, so an exercise row with no target reads just
            // "Start".
            val subtitle = buildString {
                if (target.isNotBlank()) append("$target · ")
                append(if (isMuscleSlot) {
                    if (gymLabel != null) "Pick at $gymLabel" else "Pick exercise"
                } else {
                    "Start"
                })
            }
            // Keyed on every value passed to muscleSlotClick except activeMuscleSlotSearch, which
            // comes from the constructor, so the handler is rebuilt only when the slot flag, view
            // model, item or group changes.
            val onClick = remember(
                isMuscleSlot,
                viewModel,
                item,
                muscleGroup
            ) {
                muscleSlotClick(isMuscleSlot, item, muscleGroup, activeMuscleSlotSearch, viewModel)
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onClick)
                    .padding(horizontal = 16.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // weight(1f) gives the text column the leftover width, which keeps the 19 dp icon
                // at the row's end.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    Text(
                        text = title,
                        color = TextPrimary,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // Blue marks a muscle slot still waiting for an exercise and emerald a
                    // startable exercise; the icon below follows the same split.
                    Text(
                        text = subtitle,
                        color = if (isMuscleSlot) AccentBlue else AccentEmerald,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                Icon(
                    imageVector = if (isMuscleSlot) Icons.Filled.Search else Icons.Filled.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier.size(19.dp),
                    tint = if (isMuscleSlot) AccentBlue else AccentEmerald
                )
            }
        }
}
