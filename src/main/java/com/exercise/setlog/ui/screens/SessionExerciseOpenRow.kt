/*
 * Draws one collapsed exercise row of a session: a header with the exercise name and its set
 * count, then a horizontally scrolling strip with one chip per set. A tap on the row goes to
 * onOpen, and a tap on a chip goes to onEdit with that chip's own set.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.exercise.setlog.data.model.SessionExerciseWithDetails
import com.exercise.setlog.data.model.SetEntryEntity
import com.exercise.setlog.domain.AutoPopulateEngine
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.theme.TextSecondary

/**
 * An exercise of today's session that is not the active one: tapping the row makes it active
 * again, tapping one of its sets edits that set.
 */
@Composable
internal fun SessionExerciseOpenRow(
    details: SessionExerciseWithDetails,
    onOpen: () -> Unit,
    onEdit: (SetEntryEntity) -> Unit,
) {
    // clickable comes before padding, so the padded margin is also part of the tap target that
    // calls onOpen.
    Column(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the name all the width left over, which pushes the set count to the
            // right edge.
            Text(
                details.exercise.name, color = TextPrimary, fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f)
            )
            // Only a count of exactly one is singular: 0 gives "0 sets", 1 gives "1 set", 3 gives
            // "3 sets".
            Text("${details.sets.size} ${if (details.sets.size == 1) "set" else "sets"}", color = TextSecondary,
                style = MaterialTheme.typography.labelMedium)
        }
        // With no sets the strip is skipped entirely, so the row shows only its header.
        if (details.sets.isNotEmpty()) {
            // The strip scrolls sideways instead of wrapping, so many sets never make the row
            // taller.
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The chips follow orderedSets, while the count above uses sets.size.
                details.orderedSets.forEach { set ->
                    AssistChip(onClick = { onEdit(set) }, label = { Text(AutoPopulateEngine.formatSingleSet(details.exercise.type, set)) })
                }
            }
        }
    }
}
