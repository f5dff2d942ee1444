/*
 * Builds a reusable form sheet: a modal bottom sheet that opens at full height, holding one
 * scrolling column with the heading, whatever the caller composes, and a fixed button row at the
 * end. The caller's content runs inside that column, so its children share the column's 12dp
 * spacing and scroll together with the heading and the buttons. The column is also lifted by the
 * keyboard and navigation bar insets, so the buttons can still be reached while a field is being
 * edited.
 */
package com.exercise.setlog.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.BgDark
import com.exercise.setlog.ui.theme.SurfaceDark
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.theme.TextSecondary

/**
 * Bottom sheet holding a small form: a title (and optional subtitle), the caller's fields, then a
 * row with the optional destructive action on the left and Cancel and the confirm button on the
 * right. The buttons only call back; closing the sheet is left to the caller, and dismissing it
 * (swipe, scrim or Cancel) calls onDismiss only.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SetLogFormSheet(
    title: String,
    subtitle: String? = null,
    confirmLabel: String = "Save",
    confirmEnabled: Boolean = true,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    destructiveLabel: String? = null,
    onDestructive: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // skipPartiallyExpanded = true makes the sheet open straight to full height, with no half-open
    // stop, so a form is never shown cut off halfway.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = SurfaceDark
    ) {
        // The inset paddings come before verticalScroll, so the keyboard and navigation bar shrink
        // the visible area instead of covering it, and the content scrolls within what is left.
        // The 20/18dp padding comes after the scroll, so it scrolls along with the content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The title, the subtitle and each child of content are all direct children of this
            // Column, so each one gets the 12dp gap.
            Text(title, style = MaterialTheme.typography.titleLarge, color = TextPrimary)
            // A null subtitle adds neither a Text nor a gap. An empty string still adds both.
            if (subtitle != null) {
                Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = TextSecondary)
            }
            // content runs with this Column as its ColumnScope, so the caller's modifiers, such as
            // align, apply against this column.
            content()
            // The button row comes last, so on a tall form the user reaches it by scrolling.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The destructive action shows only with both its label and its callback.
                if (destructiveLabel != null && onDestructive != null) {
                    // The check above smart-casts onDestructive to non-null, which works because
                    // it is a parameter.
                    TextButton(onClick = onDestructive) {
                        with(SetLogFormSheetDestructiveLabel(destructiveLabel)) { invoke() }
                    }
                }
                // The weighted spacer takes all of the free width, so Cancel and the confirm
                // button sit at the right end whether or not the destructive action is present.
                Spacer(Modifier.weight(1f))
                // Cancel calls the same onDismiss as a swipe or a scrim tap, so the caller cannot
                // tell these apart.
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier.height(44.dp),
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, SurfaceOutline)
                ) {
                    with(SetLogConfirmSheetDismissLabel("Cancel")) { invoke() }
                }
                // When confirmEnabled is false, the button is drawn disabled and ignores taps, so
                // onConfirm is never called. Both buttons share the 44dp height and the 10dp
                // corners.
                Button(
                    onClick = onConfirm,
                    enabled = confirmEnabled,
                    modifier = Modifier.height(44.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = AccentEmerald, contentColor = BgDark)
                ) {
                    with(SetLogFormSheetConfirmLabel(confirmLabel)) { invoke() }
                }
            }
        }
    }
}
