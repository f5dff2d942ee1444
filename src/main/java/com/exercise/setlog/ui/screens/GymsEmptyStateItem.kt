/*
 * Draws a card, placed as an item inside a lazy list, that tells the user no gyms are saved yet,
 * explains what saving one does, and offers an "Add a gym" button. The card holds no state of its
 * own; its only interaction writes true into the showAddDialog state passed in, so whatever reads
 * that state decides what opens.
 */
package com.exercise.setlog.ui.screens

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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.unit.dp
import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.SurfaceDark
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.theme.TextSecondary

class GymsEmptyStateItem(private val showAddDialog: MutableState<Boolean>) {
    @Composable()
    operator fun LazyItemScope.invoke() {
        // The clip and the border use the same 16.dp rounded shape, so the fill and the outline
        // share corners; padding comes last, so it insets the content inside the border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(color = SurfaceDark)
                .border(width = 1.dp, color = SurfaceOutline, shape = RoundedCornerShape(16.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "No gyms saved yet",
                color = TextPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
            // Fixed explanatory copy with no state behind it, styled smaller and dimmer than the
            // heading.
            Text(
                text =
                    "Add your office gym, home gym, or local club. Pin GPS coordinates or an address so Set Log auto-selects the right gym and machine settings.",
                color = TextSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            // Full-width 44.dp button whose outline uses the accent colour at 55% alpha; like
            // AddGymTopBarAction, a tap only sets showAddDialog to true.
            OutlinedButton(
                onClick = { showAddDialog.value = true },
                modifier = Modifier.fillMaxWidth().height(44.dp),
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, AccentEmerald.copy(alpha = 0.55f)),
                content = { Text("Add a gym", color = AccentEmerald) },
            )
        }
    }
}
