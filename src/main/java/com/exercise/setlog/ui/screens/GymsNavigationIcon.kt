/*
 * Back-arrow icon button for a top bar's navigation slot; a tap calls the onBack callback passed
 * in, and "Back" labels it for accessibility services.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

class GymsNavigationIcon(private val onBack: () -> Unit) {
    @Composable()
    operator fun invoke() {
        IconButton(
            onClick = onBack,
            content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") },
        )
    }
}
