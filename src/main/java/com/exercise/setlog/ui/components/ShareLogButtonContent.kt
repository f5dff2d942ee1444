/*
 * Supplies the inner content of a Share Log button: a 15 dp share icon, a 6 dp gap and a one-line
 * label in TextPrimary.
 */
package com.exercise.setlog.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.exercise.setlog.ui.theme.TextPrimary

/**
 * This matches the Copy Log content except for its icon and text, so the two buttons line up in
 * size. The label is clipped to one line with an ellipsis, and the icon has no contentDescription.
 */
val shareLogButtonContent: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.Default.Share, contentDescription = null, modifier = Modifier.size(15.dp), tint = TextPrimary)
Spacer(modifier = Modifier.width(6.dp))
Text(text = "Share Log", color = TextPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge)
}
