/*
 * Draws a lazy-list header row with the section title at the left edge and the set count at the
 * right, both in the secondary text color. Its inputs are fixed when it is built, and invoking it
 * with an item scope emits the row. The top gap reads activeInput each time the row composes.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.exercise.setlog.data.model.RoutineItemEntity
import com.exercise.setlog.ui.theme.TextSecondary
import com.exercise.setlog.ui.viewmodel.ActiveExerciseInput

internal class ActiveWorkoutSectionHeader(
    private val remainingRoutineSlots: List<RoutineItemEntity>,
    private val activeInput: State<ActiveExerciseInput?>,
    private val sectionTitle: String,
    private val totalSets: Int
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Top padding is 18.dp when an exercise input is active or any routine slot remains, and
        // 8.dp when neither holds.
        Row(
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 16.dp,
                    top = if (activeInput.value != null || remainingRoutineSlots.isNotEmpty()) 18.dp else 8.dp,
                    end = 16.dp,
                    bottom = 4.dp
                )
        ) {
            Text(
                sectionTitle,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                color = TextSecondary
            )
            // Only exactly one takes the singular: 1 gives "1 set", while 0 gives "0 sets" and 3
            // gives "3 sets".
            Text(
                "${totalSets} ${if (totalSets == 1) "set" else "sets"}",
                style = MaterialTheme.typography.labelMedium,
                color = TextSecondary.copy(alpha = 0.8f)
            )
        }
    }
}
