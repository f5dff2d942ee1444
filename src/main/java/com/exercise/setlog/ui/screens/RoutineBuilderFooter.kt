/*
 * Draws the last item of a routine-builder list: a faint divider above a centred "Delete routine"
 * text button. The routine, the view model and the back callback are fixed when the object is
 * constructed. Each tap uses those three values: it first calls deleteRoutine on that routine,
 * then calls onBack.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.exercise.setlog.data.model.RoutineWithItems
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.viewmodel.SetLogViewModel

/**
 * The footer emit lambda: divider + "Delete routine".
 * Captures [onBack] so the delete handler can navigate away.
 */
internal class RoutineBuilderFooter(
    private val viewModel: SetLogViewModel,
    private val existing: RoutineWithItems,
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The divider is half a dp thick, and its outline colour is drawn at 45% opacity.
            HorizontalDivider(thickness = 0.5.dp, color = SurfaceOutline.copy(alpha = 0.45f))
            // Tapping Delete deletes the routine, then navigates back via the
            // captured callback.
            val onDelete = remember(viewModel, existing, onBack) {
                {
                    // The routine is the RoutineWithItems given at construction, so the delete
                    // targets the routine this builder was created with.
                    viewModel.deleteRoutine(existing)
                    onBack()
                }
            }
            // There is no confirmation step: one tap both requests the deletion and navigates
            // back.
            TextButton(onClick = onDelete) {
                Text(
                    text = "Delete routine",
                    style = MaterialTheme.typography.titleSmall,
                )
            }
        }
    }
}
