/*
 * Draws one rounded, clickable chip per preset goal option directly into the caller's flow row,
 * which handles the wrapping. The selected option and the draft target are mutable states owned by
 * the caller, so a tap here updates both for the rest of the screen. Each chip is tinted with its
 * modality's accent colour when selected and shows neutral surface colours otherwise.
 */
package com.exercise.setlog.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.exercise.setlog.domain.WeeklyGoalType
import com.exercise.setlog.ui.theme.SurfaceDark
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextSecondary

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.WeeklyGoalOptionContent(
    presetOptions: List<GoalPresetOption>,
    selectedOption: MutableState<GoalPresetOption>,
    draftTarget: MutableDoubleState
) {
    presetOptions.forEach { option ->
        val selected = selectedOption.value == option
        val accent = modalityAccent(option.modality)
        // Routine goals show the option's own label, while every other type gets a fixed label, so
        // two presets of the same non-routine type render identical text.
        val typeLabel = when (option.type) {
            WeeklyGoalType.ROUTINE_PER_WEEK -> option.label
            WeeklyGoalType.LIFTS_PER_WEEK -> "Lifts / wk"
            WeeklyGoalType.RUNS_PER_WEEK -> "Runs / wk"
            WeeklyGoalType.MILES_PER_WEEK -> "Miles / wk"
            WeeklyGoalType.SWIMS_PER_WEEK -> "Swims / wk"
        }
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(if (selected) accent.copy(alpha = 0.18f) else SurfaceDark)
                .border(
                    width = 1.dp,
                    color = if (selected) accent.copy(alpha = 0.75f) else SurfaceOutline,
                    shape = RoundedCornerShape(10.dp)
                )
                .clickable {
                    selectedOption.value = option
                    // Picking an option always resets the draft target to that option's default,
                    // so any target the user edited earlier is discarded, even when the same chip
                    // is tapped again.
                    draftTarget.doubleValue = option.defaultTarget
                }
                .padding(horizontal = 11.dp, vertical = 7.dp)
        ) {
            Text(
                text = typeLabel,
                style = MaterialTheme.typography.labelMedium,
                color = if (selected) accent else TextSecondary,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium
            )
        }
    }
}
