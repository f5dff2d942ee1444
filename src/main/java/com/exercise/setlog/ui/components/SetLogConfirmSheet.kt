/*
 * Builds a generic confirmation bottom sheet: a title, a message and a pair of equal Cancel and
 * confirm buttons. The confirm button calls onConfirm only and never onDismiss. The sheet
 * therefore stays up until the caller stops composing it after confirming.
 */
package com.exercise.setlog.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.BgDark
import com.exercise.setlog.ui.theme.DangerCoral
import com.exercise.setlog.ui.theme.SurfaceDark
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.theme.TextSecondary

/**
 * Bottom sheet asking to confirm one action. A destructive action gets a coral confirm button;
 * dismissing the sheet (swipe, scrim or Cancel) calls onDismiss only.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SetLogConfirmSheet(
    title: String,
    message: String,
    confirmLabel: String,
    isDestructive: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // The sheet state is remembered inside this call, so each time the sheet enters composition it
    // starts fully expanded.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = SurfaceDark
    ) {
        // navigationBarsPadding keeps the buttons clear of the system navigation bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge, color = TextPrimary)
            Text(message, style = MaterialTheme.typography.bodyMedium, color = TextSecondary)
            // Both buttons take weight 1f and a 44dp height, so they match in size whatever the
            // lengths of their labels.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f).height(44.dp),
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, SurfaceOutline)
                ) {
                    with(SetLogConfirmSheetDismissLabel("Cancel")) { invoke() }
                }
                // Only the container colour depends on isDestructive; the content colour stays
                // BgDark on both the coral and the emerald button.
                Button(
                    onClick = onConfirm,
                    modifier = Modifier.weight(1f).height(44.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (isDestructive) DangerCoral else AccentEmerald,
                        contentColor = BgDark
                    )
                ) {
                    with(SetLogConfirmSheetConfirmLabel(confirmLabel)) { invoke() }
                }
            }
        }
    }
}
