/*
 * Supplies the inner content of the button that starts the desktop companion: a 15 dp computer
 * icon, a 6 dp gap and a SemiBold labelLarge label in TextPrimary.
 */
package com.exercise.setlog.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.exercise.setlog.ui.theme.TextPrimary

/**
 * The label sets no line limit, so in a narrow button this longer text can wrap onto more lines.
 * The RowScope receiver lets it fill a Material3 Button content slot, and the null
 * contentDescription leaves only the text announced.
 */
val startCompanionButtonContent: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.Default.Computer, contentDescription = null, modifier = Modifier.size(15.dp), tint = TextPrimary)
Spacer(modifier = Modifier.width(6.dp))
Text(text = "Start Desktop Companion", color = TextPrimary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
}
