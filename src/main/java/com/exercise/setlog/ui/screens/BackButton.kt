/*
 * Wraps a back-navigation callback in a composable icon button that shows an auto-mirrored arrow.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class BackButton(private val onBack: Function0<Unit>) {
    @Composable public fun invoke() {
        // Each tap calls onBack directly, and screen readers announce the button as Back.
        IconButton(onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
        }
    }
}
