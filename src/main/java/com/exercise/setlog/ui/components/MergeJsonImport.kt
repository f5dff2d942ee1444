package com.exercise.setlog.ui.components

import android.content.Context
import android.net.Uri

import com.exercise.setlog.ui.viewmodel.SetLogViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads [uri] off the main thread, then merges its backup JSON. */
internal suspend fun mergeJsonImport(
    context: Context,
    uri: Uri,
    viewModel: SetLogViewModel,
    onDismiss: () -> Unit
) {
    runCatching {
        // A null read becomes an exception so it takes the failure notice path.
        withContext(Dispatchers.IO) { readUriText(context, uri) }
            ?: error("Unable to read file")
    }.onSuccess { text ->
        viewModel.mergeImportJson(text) { notice ->
            viewModel.showNotice(notice)
            // onDismiss runs only after the merge reports back, never on a read failure.
            onDismiss()
        }
    }.onFailure { error ->
        viewModel.showNotice("Import failed: ${error.message}")
    }
}
