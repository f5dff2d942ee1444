package com.exercise.setlog.ui.components

import android.content.Context
import android.net.Uri

import com.exercise.setlog.ui.viewmodel.SetLogViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Generates the JSON backup and writes it to [uri], then posts a saved/failed notice. */
internal suspend fun runJsonExport(
    viewModel: SetLogViewModel,
    context: Context,
    uri: Uri
) {
    // Any exception from building or writing the backup becomes a failure notice.
    runCatching {
        val json = viewModel.exportJsonBackup()
        // Only the file write moves to IO; the export runs on the caller's context.
        withContext(Dispatchers.IO) { writeJsonToUri(context, uri, json) }
    }.onSuccess {
        viewModel.showNotice("JSON backup saved")
    }.onFailure { error ->
        viewModel.showNotice("Backup failed: ${error.message}")
    }
}
