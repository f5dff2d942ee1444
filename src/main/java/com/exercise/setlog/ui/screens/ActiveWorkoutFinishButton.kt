/*
 * Renders the bold Finish text button, which asks the view model to finish the active workout and
 * hands onFinished to that call.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import com.exercise.setlog.ui.viewmodel.SetLogViewModel

@Composable
internal fun ActiveWorkoutFinishButton(
    viewModel: SetLogViewModel,
    onFinished: () -> Unit
) {
    // Keyed on both inputs, so the click lambda is rebuilt only when one of them changes.
    val finishClick = remember(viewModel, onFinished) {
        { viewModel.finishActiveWorkout(onFinished) }
    }
    TextButton(
        onClick = finishClick
    ) {
        Text(
            "Finish",
            fontWeight = FontWeight.Bold
        )
    }
}
