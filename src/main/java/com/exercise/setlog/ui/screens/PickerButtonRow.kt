/*
 * Draws one lazy-list row with two equal-width outlined buttons that open pickers by setting
 * MutableState flags owned by the caller. The exercise button first asks the view model to refresh
 * usage stats and then sets showExercisePicker to true. The muscle button only sets
 * showMusclePicker to true. Nothing here sets either flag back to false, so closing a picker is
 * left to the code that reads the flags.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.SurfaceDark
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.viewmodel.SetLogViewModel

/**
 * The "Pick an exercise / Pick a muscle group" Row emit lambda. Emits the two
 * outlined picker-launch buttons.
 */
internal class PickerButtonRow(
    private val viewModel: SetLogViewModel,
    private val showExercisePicker: MutableState<Boolean>,
    private val showMusclePicker: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Modifier.weight below needs the RowScope that this Row provides. With 10dp spacing and
        // weight 1 on each button, a 360dp-wide item gives each button (360 - 10) / 2 = 175dp.
        androidx.compose.foundation.layout.Row(
            modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Keyed on viewModel, so the same click lambda is reused across recompositions and
            // rebuilt only when a different view model is passed. refreshUsageStats is called
            // before the flag flips, so the refresh is requested before the picker is asked to
            // show.
            val onExercise = remember(viewModel) {
                { viewModel.refreshUsageStats(); showExercisePicker.value = true }
            }
            OutlinedButton(
                onClick = onExercise,
                modifier = Modifier.weight(1f).height(46.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = SurfaceDark,
                    contentColor = AccentEmerald
                ),
                border = BorderStroke(1.dp, AccentEmerald.copy(alpha = 0.55f)),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
            ) { Text("Pick an exercise", style = MaterialTheme.typography.bodyMedium) }
            // Remembered with no keys, so the lambda created on first composition is kept for as
            // long as this row stays in the composition.
            val onMuscle = remember {
                { showMusclePicker.value = true }
            }
            // Both buttons share the same shape, height and padding; only the content colour and
            // the border differ, marking the exercise picker as the emphasised choice.
            OutlinedButton(
                onClick = onMuscle,
                modifier = Modifier.weight(1f).height(46.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = SurfaceDark,
                    contentColor = TextPrimary
                ),
                border = BorderStroke(1.dp, SurfaceOutline),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
            ) { Text("Pick a muscle group", style = MaterialTheme.typography.bodyMedium) }
        }
    }
}
