/*
 * Supplies the inner content of a share-link button: a 14 dp share icon, a 5 dp gap and a
 * labelMedium label, all in TextPrimary.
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
import androidx.compose.ui.unit.dp

import com.exercise.setlog.ui.theme.TextPrimary

/**
 * This uses the same sizes as the copy-link content but keeps the default font weight and sets no
 * line limit. In a narrow button the label can therefore wrap rather than end in an ellipsis.
 */
val shareCompanionLinkButtonContent: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.Default.Share, contentDescription = null, modifier = Modifier.size(14.dp), tint = TextPrimary)
Spacer(modifier = Modifier.width(5.dp))
Text(text = "Share Link", color = TextPrimary, style = MaterialTheme.typography.labelMedium)
}
