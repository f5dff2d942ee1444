/*
 * Supplies the inner content of the pick-exercise button: a small search icon, an 8.dp gap and a
 * bold label.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.exercise.setlog.data.model.SessionExerciseWithDetails

@Composable
internal fun ActiveWorkoutPickButtonContent(otherExercisesToday: List<SessionExerciseWithDetails>) {
    // The null content description marks the icon as decorative, since the label beside it carries
    // the meaning.
    Icon(Icons.Default.Search, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(
        if (otherExercisesToday.isEmpty()) "Pick first exercise" else "Pick next exercise",
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold
    )
}
