/*
 * Draws the active workout's header from the current session details. It shows a location icon
 * with the gym name, an optional elapsed-time readout and, when present, the routine name on a
 * second line. Tapping anywhere on the header sets showGymPicker to true. The session State and
 * the elapsed-seconds counter are read during composition, so changes to either redraw the header.
 * hasWorkoutTimerStarted is fixed per instance.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.exercise.setlog.data.model.WorkoutSessionWithDetails
import com.exercise.setlog.timer.TimerFormatter
import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.theme.TextSecondary

// Header of the active workout: gym name (opens the gym picker), elapsed time and routine name.
internal class ActiveWorkoutTitle(
    private val sessionDetails: State<WorkoutSessionWithDetails?>,
    private val showGymPicker: MutableState<Boolean>,
    private val hasWorkoutTimerStarted: Boolean,
    private val elapsedWorkoutSec: MutableLongState
) {

    /**
     * Reads sessionDetails.value and elapsedWorkoutSec.longValue while composing, so updating
     * either state recomposes this header.
     */
    @Composable
    fun invoke() {
        // A null details, session or name falls back to "Workout", while a present but blank name
        // such as "  " becomes "Pick gym".
        val title = sessionDetails.value?.session?.locationNameSnapshot?.ifBlank { "Pick gym" } ?: "Workout"
        // Blank or missing routine names become null, which hides the second line below.
        val routineName = sessionDetails.value?.session?.routineNameSnapshot?.takeIf { it.isNotBlank() }
        // Modifiers apply outer to inner. The clip comes first so the click ripple keeps the
        // rounded corners. The padding comes after clickable, so the padded area is also tappable.
        // This composable only ever sets showGymPicker to true.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable { showGymPicker.value = true }
                .padding(vertical = 2.dp)
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null contentDescription marks the icon as decorative, leaving the title text
                // to describe the row.
                Icon(
                    imageVector = Icons.Default.LocationOn,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = AccentEmerald
                )
                // weight with fill = false lets the title shrink and ellipsize to leave room for
                // the timer, without pushing the timer to the far edge.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f, fill = false),
                    color = TextPrimary,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium
                )
                // The readout appears only for instances built with hasWorkoutTimerStarted true.
                if (hasWorkoutTimerStarted) {
                    // The Long seconds are narrowed with toInt before formatting, and values
                    // beyond Int.MAX_VALUE would wrap. The tnum feature gives digits equal widths
                    // so the text does not shift as seconds tick.
                    Text(
                        text = "\u00b7 " + TimerFormatter.formatClock(elapsedWorkoutSec.longValue.toInt()),
                        color = TextSecondary,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyMedium.copy(fontFeatureSettings = "tnum")
                    )
                }
            }
            if (routineName != null) {
                // The explicit 11.sp and the 0.85 alpha colour take precedence over the matching
                // values in the labelMedium style.
                Text(
                    text = routineName,
                    color = TextSecondary.copy(alpha = 0.85f),
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}
