/*
 * Supplies the inner content of a Copy Log button: a 15 dp copy icon, a 6 dp gap and a one-line
 * label in TextPrimary.
 */
package com.exercise.setlog.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.exercise.setlog.ui.theme.TextPrimary

/**
 * maxLines = 1 with Ellipsis keeps the label on a single line and cuts it with an ellipsis when
 * the button is too narrow, so the row keeps one line's height. The null contentDescription marks
 * the icon as decorative.
 */
val copyLogButtonContent: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.Default.ContentCopy, contentDescription = null, modifier = Modifier.size(15.dp), tint = TextPrimary)
Spacer(modifier = Modifier.width(6.dp))
Text(text = "Copy Log", color = TextPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge)
}
