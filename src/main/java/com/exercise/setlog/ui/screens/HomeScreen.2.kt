package com.exercise.setlog.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.exercise.setlog.domain.RunMetricsEngine
import com.exercise.setlog.running.RunTrackingPhase
import com.exercise.setlog.ui.theme.accentEmerald
import com.exercise.setlog.ui.theme.accentEmeraldDark
import com.exercise.setlog.ui.theme.textPrimary
import com.exercise.setlog.ui.viewmodel.SetLogViewModel
import java.util.Locale

// Banner for an active outdoor run; hidden while the tracker is idle.
@Composable
private fun HomeRunTrackerBanner(
    model: SetLogViewModel,
    onClick: () -> Unit,
) {
    val runSnapshot by model.runTrackerSnapshot.collectAsState()
    // The snapshot is collected before this return, so a later phase change recomposes and brings
    // the banner back.
    if (runSnapshot.phase == RunTrackingPhase.IDLE) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(accentEmeraldDark)
            .border(1.dp, accentEmerald, RoundedCornerShape(14.dp))
            .clickable(onClick = { onClick() })
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Every phase other than IDLE and PAUSED is labelled as in progress.
            Text(
                text = if (runSnapshot.phase == RunTrackingPhase.PAUSED) "Outdoor run paused" else "Outdoor run in progress",
                style = MaterialTheme.typography.titleSmall,
                color = accentEmerald,
                fontWeight = FontWeight.SemiBold,
            )
            // Locale.US keeps the decimal point a dot whatever the device locale, and %.2f rounds
            // distance to two places (3.14159 mi shows "3.14 mi"). Duration and pace both take the
            // same moving-seconds value, so the two figures agree.
            Text(
                text = String.format(
                    Locale.US,
                    "%.2f mi · %s · %s",
                    runSnapshot.distanceMiles,
                    RunMetricsEngine.formatDuration(runSnapshot.movingDurationSeconds),
                    RunMetricsEngine.formatPace(runSnapshot.distanceMiles, runSnapshot.movingDurationSeconds),
                ),
                style = MaterialTheme.typography.bodySmall,
                color = textPrimary,
            )
        }
        // This is only a label; the whole row handles the click.
        Text(
            text = "Open →",
            color = accentEmerald,
            fontWeight = FontWeight.Bold,
        )
    }
}
