/*
 * Draws a lazy-list item as a bordered card that offers to create a new exercise named by the
 * trimmed query. When search results exist, the card starts collapsed and its first tap only sets
 * showCreateTypes. When there are no results, the type chips and the Add button show at once. The
 * chosen type lives in newExerciseType, which is passed to both FuzzyExerciseTypeChips and
 * FuzzyExerciseAddLabel. Both creation paths hand trimmed and that type to onCreateNew. Both
 * states are MutableState objects supplied from outside, so their lifetime and reset belong to the
 * caller.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.domain.ExerciseSearchResult
import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.SurfaceDark
import com.exercise.setlog.ui.theme.TextSecondary

/**
 * results is used only for its emptiness, and trimmed is shown and passed through unchanged.
 */
class CreateNewExerciseItem(
    private val results: List<ExerciseSearchResult>,
    private val onCreateNew: (String, ExerciseType) -> Unit,
    private val trimmed: String,
    private val showCreateTypes: MutableState<Boolean>,
    private val newExerciseType: MutableState<ExerciseType>,
) {
    /**
     * The LazyItemScope parameter is accepted but not used in the body.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The divider separates this card from result rows above it, so it is drawn only when
        // results is non-empty.
        if (results.isNotEmpty()) SearchRowDivider()
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(SurfaceDark)
                .border(
                    1.dp,
                    AccentEmerald.copy(alpha = 0.45f),
                    RoundedCornerShape(12.dp),
                )
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // With existing matches, the first tap only reveals the type choices.
            val onClick = {
                if (results.isNotEmpty() && !showCreateTypes.value) {
                    showCreateTypes.value = true
                } else {
                    // A tap creates directly if results is empty or the types are already showing.
                    // For example, with no matches for "bench", one tap calls onCreateNew("bench",
                    // current type).
                    onCreateNew(trimmed, newExerciseType.value)
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onClick),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Default.Add,
                        contentDescription = null,
                        tint = AccentEmerald,
                    )
                    Text(
                        text = "Create \"$trimmed\"",
                        color = AccentEmerald,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                // This hint mirrors the onClick condition. It reads "Choose type ▾" exactly when a
                // tap would only expand the card, and otherwise names the type that a tap would
                // create.
                Text(
                    text = if (results.isNotEmpty() && !showCreateTypes.value) "Choose type ▾" else "Add (${newExerciseType.value.label})",
                    color = TextSecondary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // This is the negation of the collapsed case, so the chips and button appear whenever
            // a row tap would create rather than expand.
            if (results.isEmpty() || showCreateTypes.value) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Chips is called with FuzzyExerciseTypeChips as receiver, holding the same
                    // newExerciseType state that the row and button read.
                    with(FuzzyExerciseTypeChips(newExerciseType)) { Chips() }
                }
                // The button makes the same onCreateNew call as the row's create branch, so both
                // paths produce the same exercise and type.
                Button(
                    onClick = { onCreateNew(trimmed, newExerciseType.value) },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = AccentEmerald),
                    content = { with(FuzzyExerciseAddLabel(trimmed, newExerciseType)) { Label() } },
                )
            }
        }
    }
}
