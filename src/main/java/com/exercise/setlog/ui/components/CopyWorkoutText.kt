package com.exercise.setlog.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState
import com.exercise.setlog.ui.viewmodel.SetLogViewModel

internal suspend fun copyWorkoutText(viewModel: SetLogViewModel, context: Context, onDismiss: () -> Unit, selectedTextDays: MutableState<Int?>): Unit {
    // This value is resolved once so the exported text and the notice label always describe the
    // same range.
    val selectedDays = dataSyncSelectedDays(selectedTextDays)
    val exportPlainText = viewModel.exportPlainText(selectedDays)
    (context.getSystemService("clipboard") as ClipboardManager).setPrimaryClip(ClipData.newPlainText("SetLog Workouts", exportPlainText))
    // For example, 7 gives "last 7 days", 30 gives "last 30d log", and null gives "full workout
    // log".
    val exportScopeLabel = if (selectedDays == 7) { "last 7 days" } else { if (selectedDays != null) { "last ${selectedDays}d log" } else { "full workout log" } }
    viewModel.showNotice("Copied $exportScopeLabel")
    onDismiss()
}
