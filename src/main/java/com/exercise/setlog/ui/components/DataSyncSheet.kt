/*
 * Builds the modal bottom sheet that moves workout data in and out of the app: Health Connect run
 * import, plain-text log copy, share and import, JSON backup export and full replace, JSON and GPX
 * merge imports, and the desktop companion controls. DataSyncSheet owns every flag, draft text and
 * activity-result launcher, and passes the state holders down to DataSyncSheetModalContent. That
 * function turns them into plain values and callbacks for the stateless DataSyncSheetContent.
 * Picker results pass through small on*Result helpers, which drop a cancelled pick and launch
 * suspend workers in the sheet's coroutine scope; the workers use the content resolver on
 * Dispatchers.IO and report through viewModel.showNotice. The paste forms and confirmation sheets
 * are drawn after the main sheet whenever their flags are set.
 */
package com.exercise.setlog.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.SaveAlt
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.health.connect.client.PermissionController
import com.exercise.setlog.companion.DesktopCompanionEndpoint
import com.exercise.setlog.companion.DesktopCompanionState
import com.exercise.setlog.health.HealthConnectManager
import com.exercise.setlog.health.HealthConnectStatus
import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.DangerCoral
import com.exercise.setlog.ui.theme.SurfaceDark
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.theme.TextSecondary
import com.exercise.setlog.ui.viewmodel.SetLogViewModel
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DataSyncSheet(
    viewModel: SetLogViewModel,
    onDismiss: () -> Unit
) {
    // The activity context serves three purposes: clipboard access, content-resolver reads and
    // writes, and starting chooser activities.
    val context = LocalContext.current
    // The scope is cancelled when this sheet leaves composition, so any import, export or copy
    // launched in it stops if the sheet is removed before the work finishes.
    val scope = rememberCoroutineScope()

    // These are kept as State holders rather than unwrapped values. DataSyncSheetModalContent
    // reads them through delegates, so only that body subscribes to their changes.
    val healthConnectStatus = viewModel.healthConnectStatus.collectAsState()
    val isSyncing = viewModel.isHealthConnectSyncing.collectAsState()
    val hasUndoableImport = viewModel.hasUndoableImport.collectAsState()
    val companionState = viewModel.companionState.collectAsState()
    val companionTailscaleOnly = viewModel.companionTailscaleOnly.collectAsState()
    val trustedTokens = viewModel.trustedCompanionTokens.collectAsState()
    // With skipPartiallyExpanded set, the sheet opens straight to full height instead of stopping
    // at a half-height state first.
    val sheetState = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The holders go down to DataSyncSheetModalContent and the helpers below; the delegates read
    // and write the same holders here.
    val showMergeSheetState = remember { mutableStateOf(false) }
    var showMergeSheet by showMergeSheetState
    val pastedJsonState = remember { mutableStateOf("") }
    var pastedJson by pastedJsonState
    val showTextImportSheetState = remember { mutableStateOf(false) }
    var showTextImportSheet by showTextImportSheetState
    val pastedLogState = remember { mutableStateOf("") }
    var pastedLog by pastedLogState
    val showOverwriteConfirmState = remember { mutableStateOf(false) }
    var showOverwriteConfirm by showOverwriteConfirmState
    val showUndoConfirmState = remember { mutableStateOf(false) }
    var showUndoConfirm by showUndoConfirmState
    val promptCopiedState = remember { mutableStateOf(false) }
    var promptCopied by promptCopiedState
    // Days of log the text export covers; null means the whole log.
    val selectedTextDays = remember { mutableStateOf<Int?>(7) }
    var tailnetWaitSeconds by remember { mutableStateOf(30) }

    // A Unit key runs this once each time the sheet enters composition, so the Health Connect
    // status is refreshed whenever the sheet is opened.
    LaunchedEffect(Unit) {
        viewModel.refreshHealthConnectStatus()
    }

    // When the prompt-copied flag becomes true, this waits two seconds and then resets it. Both
    // AI-prompt buttons set the same flag, so both revert together. The reset changes the key back
    // to false, which restarts the effect; the new run does nothing. For example, a copy at 0 s
    // restores the idle look at about 2 s.
    LaunchedEffect(promptCopied) {
        if (promptCopied) {
            delay(2000)
            promptCopied = false
        }
    }

    // The callback ignores which permissions were granted and always hands off to
    // syncHealthConnectIfConnected(true). Whether a sync actually happens is left to the view
    // model.
    val requestPermissions = rememberLauncherForActivityResult(PermissionController.createRequestPermissionResultContract()) {
        viewModel.syncHealthConnectIfConnected(true)
    }

    // Each picker result goes to its handler below, which starts the work in the sheet's scope.
    val exportLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/json")
    ) { uri -> onExportResult(scope, viewModel, context, uri) }

    // This launcher is launched only from the Replace All confirmation, so a full overwrite always
    // passes through that sheet first.
    val importReplaceLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri -> onReplaceResult(scope, viewModel, context, onDismiss, uri) }

    // Two buttons share this launcher: the main Import button and the paste form's Choose Files
    // button. Both lead into onMergeResult.
    val importMergeLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri -> onMergeResult(scope, context, viewModel, onDismiss, uri) }

    // OpenMultipleDocuments returns an empty list when the picker is cancelled. onImportGpxResult
    // treats that case as a no-op.
    val trackerFilesLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments()
    ) { uris -> onImportGpxResult(scope, context, viewModel, onDismiss, uris) }

    androidx.compose.material3.ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = SurfaceDark
    ) {
        // The sheet's window covers MainActivity's message host: results posted while it stays open
        // (backup saved, restore failed, Health Connect sync) show at the sheet's foot instead, below
        // its scrolling content, so that they cover none of its buttons.
        Column {
            // weight(1f, fill = false) lets the column shrink to its content while capping its
            // height at the space that is left. This gives verticalScroll a bounded height and
            // keeps the row below it on screen.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp)
            ) {
                // The callee receives holders rather than values, so its button callbacks can
                // write flags such as the confirmation and paste-sheet switches straight into this
                // function's state.
                DataSyncSheetModalContent(
                    hcPermissionLauncher = requestPermissions,
                    viewModel = viewModel,
                    scope = scope,
                    context = context,
                    onDismiss = onDismiss,
                    exportJsonLauncher = exportLauncher,
                    mergeJsonLauncher = importMergeLauncher,
                    importGpxLauncher = trackerFilesLauncher,
                    hcStatusDelegate = healthConnectStatus,
                    isSyncingDelegate = isSyncing,
                    selectedTextDaysDelegate = selectedTextDays,
                    hasUndoableImportDelegate = hasUndoableImport,
                    promptCopiedDelegate = promptCopiedState,
                    companionStateDelegate = companionState,
                    tailscaleOnlyDelegate = companionTailscaleOnly,
                    trustedTokensDelegate = trustedTokens,
                    showReplaceAllConfirmDelegate = showOverwriteConfirmState,
                    pastedJsonTextDelegate = pastedJsonState,
                    showPasteJsonSheetDelegate = showMergeSheetState,
                    pastedLogTextDelegate = pastedLogState,
                    showTextImportSheetDelegate = showTextImportSheetState,
                    showUndoImportConfirmDelegate = showUndoConfirmState,
                )
            }
            UndoToastHost(viewModel, Modifier)
        }
    }

    // IMPORT MERGE FORM SHEET
    if (showMergeSheet) {
        // The confirm button stays disabled while the pasted text is blank, including text that is
        // only whitespace, so an empty merge is never sent to the view model.
        SetLogFormSheet(
            title = "Import JSON",
            subtitle = "Merges safely into your history (setlog-import-v1 or backup JSON)",
            confirmLabel = "Import Pasted JSON",
            confirmEnabled = pastedJson.isNotBlank(),
            onConfirm = { onMergeConfirm(viewModel, pastedJsonState, showMergeSheetState, onDismiss) },
            onDismiss = { showMergeSheet = false }
        ) {
            // Choose Files button
            OutlinedButton(
                onClick = { onLaunchPicker(importMergeLauncher, showMergeSheetState) },
                modifier = Modifier.fillMaxWidth().height(42.dp),
                shape = RoundedCornerShape(10.dp),
                border = BorderStroke(1.dp, AccentEmerald.copy(alpha = 0.6f))
            ) {
                Icon(
                    Icons.Default.FileUpload,
                    contentDescription = "Choose Files",
                    tint = AccentEmerald,
                    modifier = Modifier.size(16.dp)
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = "Choose Files",
                    fontWeight = FontWeight.Bold,
                    color = AccentEmerald
                )
            }

            // Divider
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                HorizontalDivider(modifier = Modifier.weight(1f), color = SurfaceOutline)
                Text(
                    text = "or paste JSON",
                    style = MaterialTheme.typography.labelSmall,
                    color = TextSecondary
                )
                HorizontalDivider(modifier = Modifier.weight(1f), color = SurfaceOutline)
            }

            // Paste from clipboard button, then the manual paste input box
            DataSyncPasteInput(viewModel, context, pastedJson, "{\n \"formatVersion\": 2,\n ...\n}") { pastedJson = it }

            // Divider
            HorizontalDivider(
                color = SurfaceOutline.copy(alpha = 0.65f)
            )

            // AI Magic Prompt Button
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = "Migrating from another tracker or notes? Copy our AI format prompt to convert them into JSON.",
                    style = MaterialTheme.typography.labelMedium,
                    color = TextSecondary
                )
                // This button writes the same prompt as the main sheet's AI-prompt button, but
                // with its own clip label and notice. Both set promptCopied, so the two-second
                // revert applies to both.
                OutlinedButton(
                    onClick = {
                        val aiPrompt = viewModel.buildLlmImportPrompt()
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("SetLog AI Import Prompt", aiPrompt))
                        promptCopied = true
                        viewModel.showNotice("Copied AI import prompt")
                    },
                    modifier = Modifier.fillMaxWidth().height(38.dp),
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, if (promptCopied) AccentEmerald.copy(alpha = 0.65f) else SurfaceOutline),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)
                ) {
                    // The holder itself is passed, not its value, so the button row reads the flag
                    // during its own composition and redraws when the flag changes.
                    DataSyncSheetPromptButtonContent(promptCopiedState)
                }
            }
        }
    }

    // IMPORT TEXT LOG FORM SHEET
    if (showTextImportSheet) {
        // The preview is parsed again only when pastedLog changes, not on every recomposition. The
        // confirm handler parses the text once more before importing.
        val preview = remember(pastedLog) { viewModel.parsePlainTextPreview(pastedLog) }
        SetLogFormSheet(
            title = "Import Text Log",
            subtitle = "Adds the workouts of a log in the Copy Log format to your history",
            confirmLabel = "Import Pasted Log",
            confirmEnabled = pastedLog.isNotBlank(),
            onConfirm = { onTextImportConfirm(viewModel, pastedLogState, showTextImportSheetState, onDismiss) },
            onDismiss = { showTextImportSheet = false }
        ) {
            DataSyncPasteInput(viewModel, context, pastedLog, "5/14\nHome Gym\nBench Press. 135lbs. 8x. 8x.") { pastedLog = it }

            // What the parser finds: one line a workout.
            if (pastedLog.isNotBlank()) {
                // Each parsed session becomes one line of the form date · location · count. For
                // example, a session at Home Gym with three exercises reads "… · Home Gym · 3
                // exercises", and one with a single exercise uses the singular. If parsing finds
                // nothing, a single "No workouts found" line is shown instead.
                Text(
                    text = if (preview.isEmpty()) "No workouts found" else preview.joinToString("\n") { session ->
                        "${session.date.format(textLogPreviewDateFmt)} · ${session.locationName} · ${session.exercises.size} ${if (session.exercises.size == 1) "exercise" else "exercises"}"
                    },
                    style = MaterialTheme.typography.labelMedium,
                    color = TextSecondary
                )
            }
        }
    }

    // OVERWRITE DATA CONFIRM NOTICE
    if (showOverwriteConfirm) {
        SetLogConfirmSheet(
            title = "Replace All Data?",
            message = "This permanently overwrites all local workouts, runs, gyms, routines, and equipment settings with the selected backup file. Use Import & Merge instead to combine data safely.",
            confirmLabel = "Choose Backup",
            isDestructive = true,
            onDismiss = { showOverwriteConfirm = false },
            onConfirm = {
                showOverwriteConfirm = false
                importReplaceLauncher.launch(arrayOf("application/json", "text/plain", "*/*"))
            }
        )
    }

    // UNDO IMPORT CONFIRM NOTICE
    if (showUndoConfirm) {
        // The undo runs only from this confirmation. The confirm flag is cleared before
        // undoLastImport is called, and the whole data sheet is dismissed once it reports back.
        SetLogConfirmSheet(
            title = "Undo Last Import?",
            message = "This restores your database to the exact snapshot saved right before your most recent import.",
            confirmLabel = "Undo Import",
            isDestructive = false,
            onDismiss = { showUndoConfirm = false },
            onConfirm = { onUndoConfirm(viewModel, showUndoConfirmState, onDismiss) }
        )
    }
}

/**
 * A paste form's input: a button that fills the field from the clipboard (an empty or non-text
 * clip posts "Clipboard is empty" instead), then the field itself.
 */
@Composable
private fun DataSyncPasteInput(viewModel: SetLogViewModel, context: Context, text: String, placeholder: String, onPaste: (String) -> Unit) {
    // The button reads only the first item of the primary clip. Text from any further items is
    // ignored.
    OutlinedButton(
        onClick = {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = clipboard.primaryClip
            val clipText = if (clip != null && clip.itemCount > 0) {
                // coerceToText also turns non-text items into a string. A null result becomes an
                // empty string, which then takes the "Clipboard is empty" branch.
                clip.getItemAt(0).coerceToText(context)?.toString() ?: ""
            } else {
                ""
            }
            if (clipText.isNotBlank()) {
                onPaste(clipText)
            } else {
                viewModel.showNotice("Clipboard is empty")
            }
        },
        modifier = Modifier.fillMaxWidth().height(38.dp),
        shape = RoundedCornerShape(10.dp),
        border = BorderStroke(1.dp, SurfaceOutline)
    ) {
        Icon(
            Icons.Default.ContentPaste,
            contentDescription = "Paste from Clipboard",
            tint = TextSecondary,
            modifier = Modifier.size(14.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = "PASTE FROM CLIPBOARD",
            color = TextPrimary,
            style = MaterialTheme.typography.labelSmall
        )
    }
    // Typing and pasting both go through onPaste, so the caller's state is the single source for
    // the field. The field is at least five lines tall and grows to ten before it scrolls.
    OutlinedTextField(
        value = text,
        onValueChange = onPaste,
        modifier = Modifier.fillMaxWidth(),
        textStyle = MaterialTheme.typography.bodySmall.copy(
            color = TextPrimary,
            fontFamily = FontFamily.Monospace
        ),
        placeholder = {
            Text(
                placeholder,
                color = TextSecondary,
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace)
            )
        },
        maxLines = 10,
        minLines = 5
    )
}

/**
 * A null uri means the user cancelled the create-document picker, so nothing is written and no
 * notice is posted.
 */
private fun onExportResult(
    scope: CoroutineScope,
    vm: SetLogViewModel,
    context: Context,
    uri: Uri?,
) {
    // Returning early here means a cancelled pick never starts a coroutine.
    uri ?: return
    scope.launch { runJsonExport(vm, context, uri) }
}

private fun onReplaceResult(
    scope: CoroutineScope,
    vm: SetLogViewModel,
    context: Context,
    dismiss: () -> Unit,
    uri: Uri?,
) {
    // A cancelled pick returns before the confirmation's effects go any further. Existing data
    // stays untouched.
    uri ?: return
    scope.launch { replaceAllFromJson(vm, context, uri, dismiss) }
}

private fun onMergeResult(
    scope: CoroutineScope,
    context: Context,
    vm: SetLogViewModel,
    dismiss: () -> Unit,
    uri: Uri?,
) {
    uri ?: return
    scope.launch { mergeJsonImport(context, uri, vm, dismiss) }
}

/**
 * The list is empty when the picker is cancelled, and in that case no import work is started.
 */
private fun onImportGpxResult(
    scope: CoroutineScope,
    context: Context,
    vm: SetLogViewModel,
    dismiss: () -> Unit,
    uris: List<Uri>,
) {
    if (uris.isEmpty()) return
    scope.launch { importGpxFiles(uris, context, vm, dismiss) }
}

/**
 * The pasted JSON is read before the form is hidden. The merge itself reports through its
 * callback, which posts the view model's message and then dismisses the whole data sheet.
 */
private fun onMergeConfirm(
    vm: SetLogViewModel,
    pendingJson: MutableState<String>,
    showMergeSheet: MutableState<Boolean>,
    dismiss: () -> Unit,
) {
    val json = pendingJson.value
    // The form closes at once, before the merge finishes. The draft stays in its holder until
    // onPasteJson clears it the next time the form is opened.
    showMergeSheet.value = false
    vm.mergeImportJson(json) { message ->
        vm.showNotice(message)
        dismiss()
    }
}

/**
 * Locale.US keeps weekday and month names in English whatever the device locale is. The pattern
 * gives an abbreviated weekday, an abbreviated month and the day without padding.
 */
private val textLogPreviewDateFmt = DateTimeFormatter.ofPattern("EEE, MMM d", Locale.US)

/**
 * This handler makes two calls to the parser: one to check the text and one inside
 * importPlainText. Only text that yields at least one session gets as far as the import.
 */
private fun onTextImportConfirm(
    vm: SetLogViewModel,
    pendingText: MutableState<String>,
    showTextImport: MutableState<Boolean>,
    dismiss: () -> Unit,
) {
    val text = pendingText.value
    // Text without a dated workout is refused and the form stays open.
    if (vm.parsePlainTextPreview(text).isEmpty()) {
        vm.showNotice("No workouts found in the text")
        return
    }
    // The form is hidden only after the check passes, so text that the parser rejects stays
    // editable for another attempt.
    showTextImport.value = false
    // The callback's summary supplies both counts. For example, 3 sessions and 42 sets produce
    // "Imported 3 workouts (42 sets)"; after that, the whole sheet is dismissed.
    vm.importPlainText(text) { summary ->
        vm.showNotice("Imported ${summary.sessionsImported} workouts (${summary.setsImported} sets)")
        dismiss()
    }
}

/**
 * The paste form is closed before the picker opens, so when the user returns, only the main sheet
 * is showing. The picked file is then merged through onMergeResult.
 */
private fun onLaunchPicker(
    jsonPickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    showMergeSheet: MutableState<Boolean>,
) {
    showMergeSheet.value = false
    jsonPickerLauncher.launch(arrayOf("application/json", "*/*"))
}

/**
 * The flag is cleared first so the confirmation disappears straight away. The sheet is dismissed
 * only when undoLastImport calls back with its message.
 */
private fun onUndoConfirm(
    vm: SetLogViewModel,
    showUndoConfirm: MutableState<Boolean>,
    dismiss: () -> Unit,
) {
    showUndoConfirm.value = false
    vm.undoLastImport { message ->
        vm.showNotice(message)
        dismiss()
    }
}

// Forwards the endpoint's URL to the given callback.
private fun copyEndpointUrl(onEndpoint: (String) -> Unit, endpoint: DesktopCompanionEndpoint) {
    onEndpoint(endpoint.url)
}

// Forwards the endpoint's URL to the given callback.
private fun shareEndpointUrl(onEndpoint: (String) -> Unit, endpoint: DesktopCompanionEndpoint) {
    // Behaves identically to copyEndpointUrl.
    onEndpoint(endpoint.url)
}

/*
 * Connects the data-sync sheet's buttons to their actions while the caller keeps ownership of
 * every piece of state. Each State or MutableState holder is read through a property delegate, and
 * the plain values go down to DataSyncSheetContent together with lambdas. Those lambdas start
 * activity-result launchers, call methods on the view model, copy text to the clipboard, or set
 * caller-owned flags that open confirmation dialogs and the paste sheet. The two long-running
 * actions go to private helpers that start their coroutine blocks in the scope the caller
 * supplies.
 */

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
    pastedLogTextDelegate: MutableState<String>,
    showTextImportSheetDelegate: MutableState<Boolean>,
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

            // Fresh lambdas are built on every recomposition, so they always capture the current
            // holders. The Import Log and Paste JSON callbacks clear the earlier draft before
            // opening their forms. The backup picker suggests the name setlog-backup.json. The GPX
            // picker accepts any MIME type. The paired-browser count passed down is the size of
            // the trusted-token set.
            DataSyncSheetContent(
                hcStatus = hcStatus,
                isSyncing = isSyncing,
                onConnectHealthConnect = { hcPermissionLauncher.launch(HealthConnectManager.requiredPermissions) },
                onImportRunsFromHc = { viewModel.importRunsFromHealthConnect { msg -> viewModel.showNotice(msg) } },
                onCopyWorkoutText = { launchCopyWorkoutText(scope, viewModel, context, onDismiss, selectedTextDaysDelegate) },
                onShareWorkoutText = { launchShareWorkoutText(scope, viewModel, context, selectedTextDaysDelegate) },
                onImportText = { pastedLogTextDelegate.value = ""; showTextImportSheetDelegate.value = true },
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
                onShareCompanionUrl = { url ->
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
 * Starts copyWorkoutText in the caller's scope, so its lifetime follows that scope. The
 * day-selection holder is passed itself rather than its current value, so the block works with
 * the live state, not a snapshot taken at click time.
 */
private fun launchCopyWorkoutText(scope: CoroutineScope, viewModel: SetLogViewModel, context: Context, onDismiss: () -> Unit, selectedTextDaysState: MutableState<Int?>) {
    scope.launch { copyWorkoutText(viewModel, context, onDismiss, selectedTextDaysState) }
}

/**
 * Same pattern as launchCopyWorkoutText, using shareWorkoutText and the live day-selection holder, but no
 * dismiss callback is handed to it.
 */
private fun launchShareWorkoutText(scope: CoroutineScope, viewModel: SetLogViewModel, context: Context, selectedTextDaysState: MutableState<Int?>) {
    scope.launch { shareWorkoutText(viewModel, context, selectedTextDaysState) }
}

/*
 * Draws the icon and label inside the AI-prompt copy button, and both switch between an idle look
 * and a copied look on promptCopiedDelegate.value. The modal content's copy callback sets that
 * flag to true after writing the prompt to the clipboard. Because the value is read during
 * composition, the change recomposes this row without any other wiring.
 */

/** Content of the outlined button that copies the AI import prompt. */
@Composable
internal fun RowScope.DataSyncSheetPromptButtonContent(
    promptCopiedDelegate: MutableState<Boolean>,
) {
            // The icon becomes a check mark tinted AccentEmerald once copied; otherwise it shows
            // AutoAwesome in TextSecondary. Its content description is null because the text
            // beside it carries the meaning.
            Icon(if (promptCopiedDelegate.value) Icons.Default.Check else Icons.Default.AutoAwesome, contentDescription = null, modifier = Modifier.size(14.dp), tint = if (promptCopiedDelegate.value) AccentEmerald else TextSecondary)
            Spacer(Modifier.width(6.dp))
            // The label uses the same flag for colour and weight. maxLines = 1 with an ellipsis
            // keeps the longer copied message from wrapping the button onto a second line.
            Text(if (promptCopiedDelegate.value) "Copied \u2014 paste into ChatGPT / Claude" else "Copy AI Format Prompt", color = if (promptCopiedDelegate.value) AccentEmerald else TextPrimary, style = MaterialTheme.typography.labelMedium, fontWeight = if (promptCopiedDelegate.value) FontWeight.SemiBold else FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/**
 * This function reads the live day range, builds the text export, puts it on the clipboard, posts
 * a notice naming the range and then dismisses the sheet. The string "clipboard" is the value of
 * Context.CLIPBOARD_SERVICE.
 */
internal suspend fun copyWorkoutText(viewModel: SetLogViewModel, context: Context, onDismiss: () -> Unit, selectedTextDays: MutableState<Int?>): Unit {
    val selectedDays = dataSyncSelectedDays(selectedTextDays)
    val exportPlainText = viewModel.exportPlainText(selectedDays)
    (context.getSystemService("clipboard") as ClipboardManager).setPrimaryClip(ClipData.newPlainText("SetLog Workouts", exportPlainText))
    // The notice label is chosen from the day range: 7 gives "Copied last 7 days", 30 gives
    // "Copied last 30d log", and null gives "Copied full workout log". Any other number would use
    // the "last Nd log" form.
    val exportScopeLabel = if (selectedDays == 7) { "last 7 days" } else { if (selectedDays != null) { "last ${selectedDays}d log" } else { "full workout log" } }
    viewModel.showNotice("Copied $exportScopeLabel")
    // The sheet closes only after the clipboard write and the notice have both run.
    onDismiss()
}

/**
 * This function builds the same text export as copyWorkoutText but hands it to a share chooser
 * instead of the clipboard. It posts no notice and leaves the sheet open.
 */
internal suspend fun shareWorkoutText(viewModel: SetLogViewModel, context: Context, selectedTextDays: MutableState<Int?>): Unit {
    val sendIntent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        // The export is built, for the day range current at that moment, when the intent is
        // created. It is not built when the target app reads the intent.
        putExtra(Intent.EXTRA_TEXT, viewModel.exportPlainText(dataSyncSelectedDays(selectedTextDays)))
    }
    context.startActivity(Intent.createChooser(sendIntent, "Export SetLog"))
}

/** Generates the JSON backup and writes it to [uri], then posts a saved/failed notice. */
internal suspend fun runJsonExport(
    viewModel: SetLogViewModel,
    context: Context,
    uri: Uri
) {
    // runCatching wraps both the generation of the backup and the file write, so an exception from
    // either one becomes the "Backup failed: …" notice. The sheet is never dismissed from here.
    runCatching {
        val json = viewModel.exportJsonBackup()
        // Only the write moves to Dispatchers.IO. exportJsonBackup runs on whichever dispatcher
        // the launching scope uses.
        withContext(Dispatchers.IO) { writeJsonToUri(context, uri, json) }
    }.onSuccess {
        viewModel.showNotice("JSON backup saved")
    }.onFailure { error ->
        viewModel.showNotice("Backup failed: ${error.message}")
    }
}

/**
 * The file is read on Dispatchers.IO and its text is passed to restoreJsonBackup. Whatever that
 * call returns becomes the success value, and its session count is shown in the notice. The sheet
 * is dismissed only on success; on failure it stays open, showing "Restore failed: …".
 */
suspend fun replaceAllFromJson(
    viewModel: SetLogViewModel,
    context: Context,
    uri: Uri,
    onDismiss: () -> Unit,
) {
    runCatching {
        val text = withContext(Dispatchers.IO) {
            // If the provider gives no stream, the ?. chain yields null, and the elvis operator
            // below turns that into an exception with the message "Unable to read file".
            context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
        } ?: error("Unable to read file")
        viewModel.restoreJsonBackup(text)
    }.onSuccess { backup ->
        viewModel.showNotice("Replaced all with ${backup.sessions.size} workouts")
        onDismiss()
    }.onFailure {
        viewModel.showNotice("Restore failed: ${it.message}")
    }
}

/** Reads [uri] off the main thread, then merges its backup JSON. */
internal suspend fun mergeJsonImport(
    context: Context,
    uri: Uri,
    viewModel: SetLogViewModel,
    onDismiss: () -> Unit
) {
    // Only the file read is inside runCatching. The merge reports through its own callback, and
    // that callback both posts the message and dismisses the sheet.
    runCatching {
        withContext(Dispatchers.IO) { readUriText(context, uri) }
            ?: error("Unable to read file")
    }.onSuccess { text ->
        viewModel.mergeImportJson(text) { notice ->
            viewModel.showNotice(notice)
            onDismiss()
        }
    }.onFailure { error ->
        viewModel.showNotice("Import failed: ${error.message}")
    }
}

/** Reads picked GPX files off the main thread, hands their text off for import, then notifies. */
internal suspend fun importGpxFiles(
    uris: List<Uri>,
    context: Context,
    viewModel: SetLogViewModel,
    onDismiss: () -> Unit
) {
    // Files that cannot be opened are dropped one at a time. If none can be read, a notice is
    // posted and nothing is imported. An exception during any read fails the whole batch. For
    // example, with three files picked and one returning no stream, the other two are imported.
    runCatching {
        withContext(Dispatchers.IO) { readGpxTexts(uris, context) }
    }.onSuccess { contents ->
        if (contents.isEmpty()) {
            viewModel.showNotice("Unable to read selected GPX files")
        } else {
            viewModel.importGpxContents(contents) { notice ->
                viewModel.showNotice(notice)
                onDismiss()
            }
        }
    }.onFailure { error ->
        viewModel.showNotice("GPX import failed: ${error.message}")
    }
}

/**
 * The files are read one after another in the order picked. Each file's whole text is kept in
 * memory until the import runs.
 */
internal fun readGpxTexts(uris: List<Uri>, context: Context): List<String> {
    return uris.mapNotNull { uri -> readUriText(context, uri) }
}

/**
 * This returns null when the provider gives no stream. use closes the reader, and with it the
 * stream, even if readText throws.
 */
internal fun readUriText(context: Context, uri: Uri): String? {
    return context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { reader ->
        reader.readText()
    }
}

/**
 * The JSON is written as UTF-8 bytes and the stream is closed by use. If the resolver returns no
 * stream, the call returns without writing anything.
 */
internal fun writeJsonToUri(context: Context, uri: Uri, json: String) {
    context.contentResolver.openOutputStream(uri)?.use { stream ->
        stream.write(json.toByteArray(Charsets.UTF_8))
    }
}

// The day range the text log covers, read when the copy or share runs.
private fun dataSyncSelectedDays(selectedTextDays: MutableState<Int?>): Int? = selectedTextDays.value

/**
 * The data sheet's body: Health Connect, the plain-text log, backups, imports and the desktop
 * companion. It holds no state of its own; every button calls back to [DataSyncSheetModalContent].
 */
@Composable
internal fun DataSyncSheetContent(
    hcStatus: HealthConnectStatus,
    isSyncing: Boolean,
    onConnectHealthConnect: () -> Unit,
    onImportRunsFromHc: () -> Unit,
    onCopyWorkoutText: () -> Unit,
    onShareWorkoutText: () -> Unit,
    onImportText: () -> Unit,
    onExportBackup: () -> Unit,
    onReplaceAllBackup: () -> Unit,
    onDismiss: () -> Unit,
    hasUndoableImport: Boolean,
    promptCopied: Boolean,
    onImportJson: () -> Unit,
    onPasteJson: () -> Unit,
    onImportGpxFit: () -> Unit,
    onCopyAiPrompt: () -> Unit,
    onUndoLastImport: () -> Unit,
    companionState: DesktopCompanionState,
    companionTailscaleOnly: Boolean,
    companionTrustedCount: Int,
    onSetCompanionTailscaleOnly: (Boolean) -> Unit,
    onRevokeCompanionDevices: () -> Unit,
    onStartCompanion: () -> Unit,
    onStopCompanion: () -> Unit,
    onCopyCompanionUrl: (String) -> Unit,
    onShareCompanionUrl: (String) -> Unit,
    selectedTextDays: Int?,
    onTextDaysChange: (Int?) -> Unit,
) {
    // The default outline and corner shape are built once and shared by most of the buttons below.
    // The danger and accent buttons supply their own borders.
    val outline = BorderStroke(1.dp, SurfaceOutline)
    val buttonShape = RoundedCornerShape(10.dp)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Data & Sync", style = MaterialTheme.typography.titleLarge, color = TextPrimary, modifier = Modifier.weight(1f))
        IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = "Close", tint = TextSecondary) }
    }

    DataSyncSectionTitle("Health Connect")
    // The branches are checked in order. An unavailable client shows only a message. An available
    // client without permissions shows the connect button. Only when both checks pass does the
    // run-import button appear.
    when {
        !hcStatus.available -> Text("Health Connect is not available on this device.", style = MaterialTheme.typography.bodySmall, color = TextSecondary)
        !hcStatus.permissionsGranted -> OutlinedButton(onClick = onConnectHealthConnect, modifier = Modifier.fillMaxWidth(), shape = buttonShape, border = outline) {
            Text("Connect Health Connect", color = TextPrimary)
        }
        else -> OutlinedButton(onClick = onImportRunsFromHc, enabled = !isSyncing, modifier = Modifier.fillMaxWidth(), shape = buttonShape, border = outline) {
            // While a sync is running, a spinner replaces the icon and the button is disabled, so
            // repeated taps cannot start another import.
            if (isSyncing) CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp, color = AccentEmerald)
            else Icon(Icons.Default.Sync, contentDescription = null, tint = AccentEmerald, modifier = Modifier.size(15.dp))
            Spacer(Modifier.width(6.dp))
            Text(if (isSyncing) "Syncing..." else "Import Runs from Health Connect", color = TextPrimary)
        }
    }

    DataSyncSectionTitle("Workout Log as Text")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each chip compares its value with the selected range using nullable equality, and null
        // stands for the whole log. For example, with the initial value of 7, "7 days" is
        // selected, and tapping "All" passes null to onTextDaysChange.
        listOf(7 to "7 days", 30 to "30 days", null to "All").forEach { (days, label) ->
            FilterChip(selected = selectedTextDays == days, onClick = { onTextDaysChange(days) }, label = { Text(label) })
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedButton(onClick = onCopyWorkoutText, modifier = Modifier.weight(1f), shape = buttonShape, border = outline, content = copyLogButtonContent)
        OutlinedButton(onClick = onShareWorkoutText, modifier = Modifier.weight(1f), shape = buttonShape, border = outline, content = shareLogButtonContent)
    }
    OutlinedButton(onClick = onImportText, modifier = Modifier.fillMaxWidth(), shape = buttonShape, border = outline) {
        Icon(Icons.Default.ContentPaste, contentDescription = null, tint = TextPrimary, modifier = Modifier.size(15.dp))
        Spacer(Modifier.width(6.dp))
        Text("Import Log", color = TextPrimary, maxLines = 1)
    }

    DataSyncSectionTitle("Backup")
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedButton(onClick = onExportBackup, modifier = Modifier.weight(1f), shape = buttonShape, border = outline) {
            Icon(Icons.Default.SaveAlt, contentDescription = null, tint = TextPrimary, modifier = Modifier.size(15.dp))
            Spacer(Modifier.width(6.dp))
            Text("Export Backup", color = TextPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // This button only raises the confirmation flag. The overwrite picker opens from the
        // confirmation sheet, never from here.
        OutlinedButton(onClick = onReplaceAllBackup, modifier = Modifier.weight(1f), shape = buttonShape, border = BorderStroke(1.dp, DangerCoral.copy(alpha = 0.6f))) {
            Text("Replace All", color = DangerCoral, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }

    DataSyncSectionTitle("Import")
    // This button opens the file picker directly, with no form in between, and the picked file
    // goes straight into the merge path.
    OutlinedButton(onClick = onImportJson, modifier = Modifier.fillMaxWidth(), shape = buttonShape, border = BorderStroke(1.dp, AccentEmerald.copy(alpha = 0.6f)), content = chooseJsonFileButtonContent)
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedButton(onClick = onPasteJson, modifier = Modifier.weight(1f), shape = buttonShape, border = outline) {
            Icon(Icons.Default.ContentPaste, contentDescription = null, tint = TextPrimary, modifier = Modifier.size(15.dp))
            Spacer(Modifier.width(6.dp))
            Text("Paste JSON", color = TextPrimary, maxLines = 1)
        }
        OutlinedButton(onClick = onImportGpxFit, modifier = Modifier.weight(1f), shape = buttonShape, border = outline) {
            Icon(Icons.Default.FileUpload, contentDescription = null, tint = TextPrimary, modifier = Modifier.size(15.dp))
            Spacer(Modifier.width(6.dp))
            Text("Import GPX", color = TextPrimary, maxLines = 1)
        }
    }
    // This button takes promptCopied as a plain value from its caller. Its look therefore returns
    // to the idle state when DataSyncSheet's timer clears the flag.
    OutlinedButton(
        onClick = onCopyAiPrompt,
        modifier = Modifier.fillMaxWidth(),
        shape = buttonShape,
        border = BorderStroke(1.dp, if (promptCopied) AccentEmerald.copy(alpha = 0.65f) else SurfaceOutline)
    ) {
        Icon(if (promptCopied) Icons.Default.Check else Icons.Default.AutoAwesome, contentDescription = null, tint = if (promptCopied) AccentEmerald else TextSecondary, modifier = Modifier.size(14.dp))
        Spacer(Modifier.width(6.dp))
        Text(if (promptCopied) "Copied Import Prompt" else "Copy AI Import Prompt", color = if (promptCopied) AccentEmerald else TextPrimary)
    }
    // The undo entry appears only when the view model reports an import that can be undone. It
    // then opens the confirmation rather than undoing straight away.
    if (hasUndoableImport) {
        TextButton(onClick = onUndoLastImport) { Text("Undo Last Import", color = DangerCoral) }
    }

    DataSyncSectionTitle("Desktop Companion")
    // When the companion is stopped, only the start button is shown. When it is running, each
    // endpoint gets its label, its URL and its own copy and share buttons, followed by a single
    // stop button.
    if (!companionState.isRunning) {
        OutlinedButton(onClick = onStartCompanion, modifier = Modifier.fillMaxWidth(), shape = buttonShape, border = outline, content = startCompanionButtonContent)
    } else {
        companionState.endpoints.forEach { endpoint ->
            Text(endpoint.label, style = MaterialTheme.typography.labelMedium, color = TextSecondary)
            Text(endpoint.url, style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace), color = TextPrimary)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { copyEndpointUrl(onCopyCompanionUrl, endpoint) }, shape = buttonShape, border = outline, content = copyCompanionLinkButtonContent)
                OutlinedButton(onClick = { shareEndpointUrl(onShareCompanionUrl, endpoint) }, shape = buttonShape, border = outline, content = shareCompanionLinkButtonContent)
            }
        }
        TextButton(onClick = onStopCompanion, content = stopCompanionButtonContent)
    }
    // The error line sits outside the running check, so it is shown whether the companion is
    // running or stopped.
    companionState.error?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = DangerCoral) }
    // The switch holds no local state. It shows the view model's value and sends every toggle back
    // through onSetCompanionTailscaleOnly.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Tailscale only", color = TextPrimary, modifier = Modifier.weight(1f))
        Switch(checked = companionTailscaleOnly, onCheckedChange = onSetCompanionTailscaleOnly)
    }
    // The row is hidden when no browsers are paired. The label uses the singular for one, so 1
    // gives "1 paired browser" and 3 gives "3 paired browsers".
    if (companionTrustedCount > 0) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("$companionTrustedCount paired ${if (companionTrustedCount == 1) "browser" else "browsers"}", color = TextSecondary, modifier = Modifier.weight(1f))
            TextButton(onClick = onRevokeCompanionDevices) { Text("Revoke", color = DangerCoral) }
        }
    }
}

/**
 * Section titles are upper-cased with Kotlin's locale-independent uppercase(), so "Health Connect"
 * shows as "HEALTH CONNECT" on every device.
 */
@Composable
private fun DataSyncSectionTitle(title: String) {
    Text(title.uppercase(), style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold, color = TextSecondary)
}
