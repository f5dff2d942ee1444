/*
 * Composable lambda for a close icon tinted TextPrimary, kept as a top-level value so one instance
 * can be passed as content.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.exercise.setlog.ui.theme.TextPrimary

internal val ExerciseHubCloseIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = "Close", tint = TextPrimary)
}
