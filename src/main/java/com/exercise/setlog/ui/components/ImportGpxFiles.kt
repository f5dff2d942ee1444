package com.exercise.setlog.ui.components

import android.content.Context
import android.net.Uri

import com.exercise.setlog.ui.viewmodel.SetLogViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads picked GPX files off the main thread, hands their text off for import, then notifies. */
internal suspend fun importGpxFiles(
    uris: List<Uri>,
    context: Context,
    viewModel: SetLogViewModel,
    onDismiss: () -> Unit
) {
    runCatching {
        // An exception from any one file fails the whole batch.
        withContext(Dispatchers.IO) { readGpxTexts(uris, context) }
    }.onSuccess { contents ->
        if (contents.isEmpty()) {
            // Also reached when uris is empty or no file yielded a stream.
            viewModel.showNotice("Unable to read selected GPX files")
        } else {
            viewModel.importGpxContents(contents) { notice ->
                viewModel.showNotice(notice)
                // Dismissal waits for the import callback, so read failures leave onDismiss
                // uncalled.
                onDismiss()
            }
        }
    }.onFailure { error ->
        viewModel.showNotice("GPX import failed: ${error.message}")
    }
}
