/*
 * Top bar action slot: a single "New" text button whose tap calls onCreateRoutine.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** Row content for the top bar actions. */
internal class RoutinesManageActions(
    private val onCreateRoutine: () -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        // onCreateRoutine is passed directly, so the button holds no state of its own.
        TextButton(
            onClick = onCreateRoutine,
        ) {
            Text(text = "New")
        }
    }
}
