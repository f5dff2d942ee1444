package com.exercise.setlog.ui.components

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.exercise.setlog.ui.viewmodel.SetLogViewModel

internal suspend fun shareWorkoutText(viewModel: SetLogViewModel, context: Context, selectedTextDays: MutableState<Int?>): Unit {
    val sendIntent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, viewModel.exportPlainText(dataSyncSelectedDays(selectedTextDays)))
    }
    // The chooser shows the app picker every time rather than reusing a default text/plain
    // handler.
    context.startActivity(Intent.createChooser(sendIntent, "Export SetLog"))
}
