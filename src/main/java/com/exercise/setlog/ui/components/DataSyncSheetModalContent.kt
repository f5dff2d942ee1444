/*
 * Connects the data-sync sheet's buttons to their actions while the caller keeps ownership of
 * every piece of state. Each State or MutableState holder is read through a property delegate, and
 * the plain values go down to DataSyncSheetContent together with lambdas. Those lambdas start
 * activity-result launchers, call methods on the view model, copy text to the clipboard, or set
 * caller-owned flags that open confirmation dialogs and the paste sheet. The two long-running
 * actions go to private helpers that start their coroutine blocks in the scope the caller
 * supplies.
 */
package com.exercise.setlog.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.exercise.setlog.companion.DesktopCompanionState
import com.exercise.setlog.health.HealthConnectManager
import com.exercise.setlog.health.HealthConnectStatus
import com.exercise.setlog.ui.viewmodel.SetLogViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Modal sheet body; captures [DataSyncSheet] state for the button callbacks. */
@Composable
internal fun ColumnScope.DataSyncSheetModalContent(
    hcPermissionLauncher: ManagedActivityResultLauncher<Set<String>, Set<String>>,
    viewModel: SetLogViewModel,
    scope: CoroutineScope,
    context: Context,
    onDismiss: () -> Unit,
    exportJsonLauncher: ManagedActivityResultLauncher<String, Uri?>,
    mergeJsonLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    importGpxLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    hcStatusDelegate: State<HealthConnectStatus>,
    isSyncingDelegate: State<Boolean>,
    selectedTextDaysDelegate: MutableState<Int?>,
    hasUndoableImportDelegate: State<Boolean>,
    promptCopiedDelegate: MutableState<Boolean>,
    companionStateDelegate: State<DesktopCompanionState>,
    tailscaleOnlyDelegate: State<Boolean>,
    trustedTokensDelegate: State<Set<String>>,
    showReplaceAllConfirmDelegate: MutableState<Boolean>,
    pastedJsonTextDelegate: MutableState<String>,
    showPasteJsonSheetDelegate: MutableState<Boolean>,
    showUndoImportConfirmDelegate: MutableState<Boolean>,
) {
            // Reading through `by` delegates subscribes this body to every holder, so any change
            // in the caller's state recomposes it with fresh values. The `var` delegates
            // (selectedTextDays, promptCopied) write straight back into the caller's MutableState,
            // so assignments in the lambdas below last beyond this call.
            val hcStatus by hcStatusDelegate
            val isSyncing by isSyncingDelegate
            var selectedTextDays by selectedTextDaysDelegate
            val hasUndoableImport by hasUndoableImportDelegate
            var promptCopied by promptCopiedDelegate
            val companionUiState by companionStateDelegate
            val tailscaleOnly by tailscaleOnlyDelegate
            val trustedDevices by trustedTokensDelegate

            DataSyncSheetContent(
                hcStatus = hcStatus,
                isSyncing = isSyncing,
                onImportFromHc = { hcPermissionLauncher.launch(HealthConnectManager.getRequiredPermissions()) },
                onImportTextDays = { viewModel.importRunsFromHealthConnect { msg -> viewModel.showNotice(msg) } },
                onRemoveNoText = { launchSyncTask(scope, viewModel, context, onDismiss, selectedTextDaysDelegate) },
                onClearRuns = { launchClearTask(scope, viewModel, context, selectedTextDaysDelegate) },
                onExportBackup = { exportJsonLauncher.launch("setlog-backup.json") },
                onReplaceAllBackup = { showReplaceAllConfirmDelegate.value = true },
                onDismiss = onDismiss,
                hasUndoableImport = hasUndoableImport,
                promptCopied = promptCopied,
                onImportJson = { mergeJsonLauncher.launch(arrayOf("application/json", "text/plain", "*/*")) },
                onPasteJson = { pastedJsonTextDelegate.value = ""; showPasteJsonSheetDelegate.value = true },
                onImportGpxFit = { importGpxLauncher.launch(arrayOf("*/*")) },
                onCopyAiPrompt = {
                    val prompt = viewModel.buildLlmImportPrompt()
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("SetLog LLM Import Prompt", prompt))
                    promptCopied = true
                    viewModel.showNotice("Copied LLM import prompt")
                },
                onUndoLastImport = { showUndoImportConfirmDelegate.value = true },
                companionState = companionUiState,
                companionTailscaleOnly = tailscaleOnly,
                companionTrustedCount = trustedDevices.size,
                onSetCompanionTailscaleOnly = { viewModel.setCompanionTailscaleOnly(it) },
                onRevokeCompanionDevices = { viewModel.revokePairedCompanionBrowsers() },
                onStartCompanion = { viewModel.startDesktopCompanion() },
                onStopCompanion = { viewModel.stopDesktopCompanion() },
                onCopyCompanionUrl = { url ->
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("Set Log Desktop Companion", url))
                    viewModel.showNotice("Copied Desktop Companion link")
                },
                onOpenCompanionUrl = { url ->
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        // An ACTION_SEND text/plain intent wrapped in a chooser lets the user hand
                        // the companion URL to any app that accepts shared text, rather than
                        // opening a browser directly.
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, url)
                    }
                    context.startActivity(Intent.createChooser(intent, "Open Set Log on Desktop"))
                },
                selectedTextDays = selectedTextDays,
                onTextDaysChange = { selectedTextDays = it },
            )
}

/**
 * Builds the coroutine body with syncTaskBlock and starts it in the caller's scope, so its
 * lifetime follows that scope. The day-selection holder is passed itself rather than its current
 * value, so the block works with the live state, not a snapshot taken at click time.
 */
private fun launchSyncTask(scope: CoroutineScope, viewModel: SetLogViewModel, context: Context, onDismiss: () -> Unit, selectedTextDaysState: MutableState<Int?>) {
    scope.launch(block = syncTaskBlock(viewModel, context, onDismiss, selectedTextDaysState))
}

/**
 * Same pattern as launchSyncTask, using clearTaskBlock and the live day-selection holder, but no
 * dismiss callback is handed to this block.
 */
private fun launchClearTask(scope: CoroutineScope, viewModel: SetLogViewModel, context: Context, selectedTextDaysState: MutableState<Int?>) {
    scope.launch(block = clearTaskBlock(viewModel, context, selectedTextDaysState))
}
