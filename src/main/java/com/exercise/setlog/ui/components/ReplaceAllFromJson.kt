package com.exercise.setlog.ui.components

import android.content.Context
import android.net.Uri
import com.exercise.setlog.ui.viewmodel.SetLogViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun replaceAllFromJson(
    viewModel: SetLogViewModel,
    context: Context,
    uri: Uri,
    onDismiss: () -> Unit,
) {
    // Any failure, whether an unreadable stream or a restore error, becomes a notice instead of
    // propagating.
    runCatching {
        val text = withContext(Dispatchers.IO) {
            // A null stream from the resolver makes the whole expression null, which then raises
            // the error below.
            context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
        } ?: error("Unable to read file")
        viewModel.restoreJsonBackup(text)
    }.onSuccess { backup ->
        viewModel.showNotice("Replaced all with ${backup.sessions.size} workouts")
        // Dismissed only after a successful restore, so a failed restore leaves the dialog open.
        onDismiss()
    }.onFailure {
        viewModel.showNotice("Restore failed: ${it.message}")
    }
}
