package com.exercise.setlog.ui.components

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.exercise.setlog.ui.viewmodel.SetLogViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun onExportResult(
    scope: CoroutineScope,
    vm: SetLogViewModel,
    context: Context,
    uri: Uri?,
) {
    // A null uri means the picker was cancelled.
    uri ?: return
    scope.launch { exportJsonLaunch(vm, context, uri) }
}

private fun onReplaceResult(
    scope: CoroutineScope,
    vm: SetLogViewModel,
    context: Context,
    dismiss: () -> Unit,
    uri: Uri?,
) {
    uri ?: return
    scope.launch { replaceAllJsonLaunch(vm, context, uri, dismiss) }
}

private fun onMergeResult(
    scope: CoroutineScope,
    context: Context,
    vm: SetLogViewModel,
    dismiss: () -> Unit,
    uri: Uri?,
) {
    uri ?: return
    scope.launch { mergeJsonLaunch(context, uri, vm, dismiss) }
}

private fun onImportGpxResult(
    scope: CoroutineScope,
    context: Context,
    vm: SetLogViewModel,
    dismiss: () -> Unit,
    uris: List<Uri>,
) {
    // An empty list means no file was chosen, so no import is started.
    if (uris.isEmpty()) return
    scope.launch { importGpxLaunch(uris, context, vm, dismiss) }
}

private fun onMergeConfirm(
    vm: SetLogViewModel,
    pendingJson: MutableState<String>,
    showMergeConfirm: MutableState<Boolean>,
    dismiss: () -> Unit,
) {
    val json = pendingJson.value
    showMergeConfirm.value = false
    // The sheet is dismissed only inside the callback, after the merge reports its message, not
    // when the dialog closes.
    vm.mergeImportJson(json) { message ->
        vm.showNotice(message)
        dismiss()
    }
}

private fun onLaunchPicker(
    jsonPickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    showFormatDialog: MutableState<Boolean>,
) {
    showFormatDialog.value = false
    jsonPickerLauncher.launch(arrayOf("application/json", "*/*"))
}

private fun onUndoConfirm(
    vm: SetLogViewModel,
    showUndoConfirm: MutableState<Boolean>,
    dismiss: () -> Unit,
) {
    showUndoConfirm.value = false
    // Dismissal waits for the undo result, in the same way as a merge.
    vm.undoLastImport { message ->
        vm.showNotice(message)
        dismiss()
    }
}
