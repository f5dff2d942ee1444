package com.exercise.setlog.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.exercise.setlog.domain.ExerciseFormGuide
import com.exercise.setlog.ui.theme.SurfaceDark
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextPrimary

private class FormGuideQuickCuesItem(
    private val guide: ExerciseFormGuide,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Clip and border share one 16.dp shape so the fill and the outline corners line up.
        // Padding comes last, so the content sits 14.dp inside the border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(SurfaceDark)
                .border(1.dp, SurfaceOutline, RoundedCornerShape(16.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = "Quick Cues",
                color = TextPrimary,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // Rows appear in a fixed order: Setup, Move, Target. Each reads its own field of the
            // guide.
            QuickCueRow(label = "Setup", text = guide.quickSetup)
            QuickCueRow(label = "Move", text = guide.quickMove)
            QuickCueRow(label = "Target", text = guide.targetFocus)
        }
    }
}
