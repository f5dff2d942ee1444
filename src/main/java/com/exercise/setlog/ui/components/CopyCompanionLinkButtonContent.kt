/*
 * Supplies the inner content of a copy-link button: a 14 dp copy icon, a 5 dp gap and a
 * Medium-weight label, all tinted TextPrimary.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.exercise.setlog.ui.theme.TextPrimary

/**
 * labelMedium, a 14 dp icon and a 5 dp gap make this one step smaller than the Copy Log and Share
 * Log contents, which use labelLarge, 15 dp and 6 dp. The null contentDescription leaves the text
 * as the only announced label.
 */
val copyCompanionLinkButtonContent: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.Default.ContentCopy, contentDescription = null, modifier = Modifier.size(14.dp), tint = TextPrimary)
Spacer(modifier = Modifier.width(5.dp))
Text(text = "Copy Link", color = TextPrimary, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.labelMedium)
}
