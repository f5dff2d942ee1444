package com.exercise.setlog.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.exercise.setlog.data.model.WorkoutSessionEntity
import com.exercise.setlog.timer.TimerFormatter
import com.exercise.setlog.timer.TimerPhase
import com.exercise.setlog.ui.theme.accentAmber
import com.exercise.setlog.ui.theme.accentAmberDark
import com.exercise.setlog.ui.theme.accentEmerald
import com.exercise.setlog.ui.theme.accentEmeraldDark
import com.exercise.setlog.ui.theme.textPrimary
import com.exercise.setlog.ui.viewmodel.SetLogViewModel

// Active-workout banner on the home screen: the status text and colours follow the rest timer,
// tapping the banner resumes the workout, and the buttons finish or resume it.
@Composable
private fun HomeActiveWorkoutBanner(
    model: SetLogViewModel,
    entity: WorkoutSessionEntity,
    onOpen: () -> Unit
) {
    val timerSnapshot by model.timerSnapshot.collectAsState()
    // Any phase other than resting or in-set falls back to the generic text.
    val statusText = when (timerSnapshot.phase) {
        TimerPhase.RESTING -> {
            // Once overdue, the text counts the time past the end of the rest with a leading "+".
            if (timerSnapshot.isOverdue) {
                "Rest complete +${TimerFormatter.formatClock(timerSnapshot.overdueSeconds)}"
            } else {
                "Resting ${TimerFormatter.formatClock(timerSnapshot.remainingSeconds)}"
            }
        }

        TimerPhase.IN_SET -> "In Set · ${TimerFormatter.formatClock(timerSnapshot.elapsedSetSeconds)}"
        else -> "Workout in progress"
    }
    // The colours depend only on isOverdue, not on the phase, so the amber palette shows whenever
    // the snapshot reports overdue.
    val bannerContainer = if (timerSnapshot.isOverdue) accentAmberDark else accentEmeraldDark
    val bannerAccent = if (timerSnapshot.isOverdue) accentAmber else accentEmerald
    // Keyed on onOpen as well as model, so a new onOpen lambda rebuilds resume. The banner tap and
    // the Resume button share it, and the workout is resumed before onOpen runs.
    val resume: () -> Unit = remember(model, onOpen) {
        {
            model.resumeActiveWorkout()
            onOpen()
        }
    }
    // Finishing never calls onOpen, so the user stays on this screen.
    val finish: () -> Unit = remember(model) {
        {
            model.finishActiveWorkout()
        }
    }

    // The modifier order matters. clip comes before background so the fill takes the rounded
    // shape. clickable comes before padding so the whole banner, padding included, is the touch
    // target and the ripple stays clipped.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(bannerContainer)
            .border(1.dp, bannerAccent.copy(alpha = 0.6f), RoundedCornerShape(14.dp))
            .clickable(onClick = resume)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = statusText,
                color = bannerAccent,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold
            )
            // An empty or whitespace-only location name shows "Active session".
            Text(
                text = entity.locationNameSnapshot.ifBlank { "Active session" },
                color = textPrimary,
                style = MaterialTheme.typography.bodySmall
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The weights split the row 1 : 1.3 after the 8dp gap, so Resume gets about 57% of the
            // width.
            OutlinedButton(
                onClick = finish,
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp),
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, bannerAccent.copy(alpha = 0.65f)),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = textPrimary)
            ) {
                // One line with an ellipsis keeps the label inside the fixed 44dp button height.
                Text(
                    text = "Finish Now",
                    style = MaterialTheme.typography.labelMedium,
                    color = textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            Button(
                onClick = resume,
                modifier = Modifier
                    .weight(1.3f)
                    .height(44.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = bannerAccent)
            ) {
                Text(
                    text = "Resume Workout",
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
