/*
 * Top bar navigation slot: a back-arrow icon button whose tap calls onBack.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** Top bar navigation icon: back button. */
internal class RoutinesManageNavigationIcon(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onBack,
        ) {
            // contentDescription gives the arrow the label "Back" that accessibility services read
            // out, since the button shows no text.
            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = "Back",
            )
        }
    }
}
