/*
 * Renders the empty-state card for the routines list as a rounded, bordered panel. The panel holds
 * a heading, a short description and a full-width button that calls onCreateRoutine. It is placed
 * as a lazy list item and keeps no state of its own.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.SurfaceDark
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.theme.TextSecondary

/** Empty-state [LazyColumn] item lambda. */
internal class RoutinesEmptyStateItem(
    private val onCreateRoutine: () -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // Modifier order matters here. Clip comes before background so the fill follows the 16dp
        // corners, and border is drawn after it on the same shape. Padding comes last so the
        // content sits 16dp inside the border, and spacedBy puts 10dp between the three children.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(SurfaceDark)
                .border(1.dp, SurfaceOutline, RoundedCornerShape(16.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "No routines yet",
                color = TextPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = "Create workout splits (Push, Pull, Legs) or run templates with optional targets.",
                color = TextSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            // onCreateRoutine is passed straight through, so each tap calls it. The button is 44dp
            // high, and its border uses AccentEmerald at 55% alpha rather than the card's
            // SurfaceOutline.
            OutlinedButton(
                onClick = onCreateRoutine,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp),
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, AccentEmerald.copy(alpha = 0.55f)),
            ) {
                Text(text = "Create routine")
            }
        }
    }
}
