/*
 * Draws the icon and label inside the AI-prompt copy button, and both switch between an idle look
 * and a copied look on promptCopiedDelegate.value. The modal content's copy callback sets that
 * flag to true after writing the prompt to the clipboard. Because the value is read during
 * composition, the change recomposes this row without any other wiring.
 */
package com.exercise.setlog.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.theme.TextSecondary

/** Content of the outlined button that copies the AI import prompt. */
@Composable
internal fun RowScope.DataSyncSheetPromptButtonContent(
    promptCopiedDelegate: MutableState<Boolean>,
) {
            // The icon becomes a check mark tinted AccentEmerald once copied; otherwise it shows
            // AutoAwesome in TextSecondary. Its content description is null because the text
            // beside it carries the meaning.
            Icon(if (promptCopiedDelegate.value) Icons.Default.Check else Icons.Default.AutoAwesome, contentDescription = null, modifier = Modifier.size(14.dp), tint = if (promptCopiedDelegate.value) AccentEmerald else TextSecondary)
            Spacer(Modifier.width(6.dp))
            // The label uses the same flag for colour and weight. maxLines = 1 with an ellipsis
            // keeps the longer copied message from wrapping the button onto a second line.
            Text(if (promptCopiedDelegate.value) "Copied \u2014 paste into ChatGPT / Claude" else "Copy AI Format Prompt", color = if (promptCopiedDelegate.value) AccentEmerald else TextPrimary, style = MaterialTheme.typography.labelMedium, fontWeight = if (promptCopiedDelegate.value) FontWeight.SemiBold else FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
