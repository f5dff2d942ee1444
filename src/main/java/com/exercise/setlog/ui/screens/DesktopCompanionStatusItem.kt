package com.exercise.setlog.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.exercise.setlog.companion.DesktopCompanionState
import com.exercise.setlog.ui.theme.accentEmerald
import com.exercise.setlog.ui.theme.surfaceElevated
import com.exercise.setlog.ui.theme.surfaceOutline
import com.exercise.setlog.ui.theme.textPrimary
import com.exercise.setlog.ui.theme.textSecondary
import com.exercise.setlog.ui.viewmodel.SetLogViewModel

private class DesktopCompanionStatusItem(
    private val showDataSyncSheet: MutableState<Boolean>,
    private val viewModel: SetLogViewModel,
    private val companionState: State<DesktopCompanionState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val showDataSyncSheet = showDataSyncSheet
        val viewModel = viewModel
        val companionState = companionState
        with(scope) {
        // Reading value here makes this item recompose whenever the companion state changes.
        val state = companionState.value
        // Remembered without keys, so the lambda keeps the first MutableState it captured and
        // stays the same instance across recompositions.
        val clickShowDesktopCompanionSheet = remember { { showDataSyncSheet.value = true } }
        val clickStopDesktopCompanion = remember(viewModel) { { viewModel.stopDesktopCompanion() } }
        // Padding before clip keeps the margin outside the card. Clip before background and
        // clickable makes fill and ripple follow the 12dp corners. Inner padding after clickable
        // keeps it tappable.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 10.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(surfaceElevated)
                .border(1.dp, surfaceOutline, RoundedCornerShape(12.dp))
                .clickable(onClick = clickShowDesktopCompanionSheet)
                .padding(horizontal = 12.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label only the width left over, so Stop keeps its size and a
            // long label ellipsizes.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(accentEmerald),
                )
                // For example, port 8080 reads ":8080".
                Text(
                    text = "Desktop Companion active · :${state.port}",
                    style = MaterialTheme.typography.labelLarge,
                    color = textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Taps on Stop go to its own clickable and stop the companion instead of opening the
            // sheet.
            Text(
                text = "Stop",
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable(onClick = clickStopDesktopCompanion)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                style = MaterialTheme.typography.labelMedium,
                color = textSecondary,
                fontWeight = FontWeight.Medium,
            )
        }
        }
    }
}
