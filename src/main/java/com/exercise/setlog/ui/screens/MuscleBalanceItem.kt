/*
 * Draws a muscle-balance card: a header with a title, a subtitle and an optional Clear button,
 * above an anatomical body map. The selected muscle is a MutableState owned by the caller. Both
 * the Clear button and taps on the map write to it, and the subtitle and map read it, so every
 * change recomposes the whole card. The subtitle shows either a tap prompt or the selected
 * muscle's set count for the current range.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.exercise.setlog.domain.LiftingProgressSummary
import com.exercise.setlog.domain.MuscleGroup
import com.exercise.setlog.domain.ProgressRange
import com.exercise.setlog.ui.components.AnatomicalBodyMap
import com.exercise.setlog.ui.theme.surfaceDark
import com.exercise.setlog.ui.theme.surfaceElevated
import com.exercise.setlog.ui.theme.surfaceOutline
import com.exercise.setlog.ui.theme.textPrimary
import com.exercise.setlog.ui.theme.textSecondary

/**
 * selectedRange is only read here, for its label. liftingSummary supplies only muscleSetCounts.
 */
@Composable
private fun MuscleBalanceCard(
    muscleIntensities: Map<MuscleGroup, Float>,
    liftingSummary: LiftingProgressSummary,
    selectedMuscle: MutableState<MuscleGroup?>,
    selectedRange: MutableState<ProgressRange>,
) {
    // clip comes before background so the fill follows the 16.dp rounded shape. The border reuses
    // that shape, and padding comes last so content sits inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(surfaceDark)
            .border(1.dp, surfaceOutline, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // SpaceBetween pushes the Clear button to the far right, opposite the title column.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = "Muscle Balance",
                    color = textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                )
                // The state is read once here, so both branches of the subtitle see the same
                // selection.
                val selected = selectedMuscle.value
                Text(
                    text = if (selected != null) {
                        // A muscle missing from muscleSetCounts counts as 0. For example, a
                        // selected muscle with no entry shows "0 sets in" followed by the range
                        // label.
                        val sets = liftingSummary.muscleSetCounts[selected] ?: 0
                        "${selected.commonName} · $sets sets in ${selectedRange.value.label}"
                    } else {
                        "Set volume intensity · tap a muscle to filter lifts"
                    },
                    color = textSecondary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Clear exists only while a muscle is selected. Setting the state to null removes the
            // button and restores the prompt subtitle on the next recomposition.
            if (selectedMuscle.value != null) {
                Text(
                    text = "Clear",
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(surfaceElevated)
                        .border(1.dp, surfaceOutline, RoundedCornerShape(8.dp))
                        .clickable { selectedMuscle.value = null }
                        .padding(horizontal = 9.dp, vertical = 4.dp),
                    color = textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        // The map gets an empty weeklyVolume and no legend. It receives muscleIntensities and the
        // current selection instead, and its click callback toggles the selection: a new muscle
        // replaces the old one, and the same muscle clears it.
        AnatomicalBodyMap(
            weeklyVolume = emptyList(),
            showLegend = false,
            onMuscleClick = { muscle ->
                // Tapping the already selected muscle clears the filter
                selectedMuscle.value = if (selectedMuscle.value == muscle) null else muscle
            },
            muscleIntensities = muscleIntensities,
            selectedMuscle = selectedMuscle.value,
        )
    }
}
