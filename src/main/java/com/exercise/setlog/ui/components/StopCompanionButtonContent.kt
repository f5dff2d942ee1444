package com.exercise.setlog.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.exercise.setlog.ui.theme.TextSecondary

/**
 * Text only, with no icon. labelMedium and TextSecondary render it smaller and dimmer than the
 * labelLarge labels.
 */
val stopCompanionButtonContent: @Composable RowScope.() -> Unit = { Text(text = "Stop", color = TextSecondary, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.labelMedium)
}
