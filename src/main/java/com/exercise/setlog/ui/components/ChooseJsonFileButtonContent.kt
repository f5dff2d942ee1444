/*
 * Supplies the inner content of a button that picks a JSON file: an upload icon, a 7 dp gap and a
 * SemiBold label, all tinted AccentEmerald.
 */
package com.exercise.setlog.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.exercise.setlog.ui.theme.AccentEmerald

/**
 * The RowScope receiver lets this lambda be passed as a Material3 Button content slot, which lays
 * its children out in a row. The icon's null contentDescription marks it as decorative, so
 * accessibility services announce only the text label.
 */
val chooseJsonFileButtonContent: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.Default.Upload, contentDescription = null, modifier = Modifier.size(16.dp), tint = AccentEmerald)
Spacer(modifier = Modifier.width(7.dp))
Text(text = "Choose JSON File", color = AccentEmerald, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
}
