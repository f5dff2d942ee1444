package com.exercise.setlog.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.unit.dp
import androidx.health.connect.client.PermissionController
import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.SurfaceDark
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.theme.TextSecondary
import com.exercise.setlog.ui.viewmodel.SetLogViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun DataSyncSheet(
    viewModel: SetLogViewModel,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val healthConnectStatus by viewModel.healthConnectStatus.collectAsState()
    val isSyncing by viewModel.isHealthConnectSyncing.collectAsState()
    val hasUndoableImport by viewModel.hasUndoableImport.collectAsState()
    val companionState by viewModel.companionState.collectAsState()
    val companionTailscaleOnly by viewModel.companionTailscaleOnly.collectAsState()
    val trustedTokens by viewModel.trustedCompanionTokens.collectAsState()
    // With skipPartiallyExpanded set, the sheet opens fully expanded instead of stopping at a
    // half-height state.
    val sheetState = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var showMergeSheet by remember { mutableStateOf(false) }
    var pastedJson by remember { mutableStateOf("") }
    var showOverwriteConfirm by remember { mutableStateOf(false) }
    var showUndoConfirm by remember { mutableStateOf(false) }
    var promptCopied by remember { mutableStateOf(false) }
    var tailnetWaitSeconds by remember { mutableStateOf(30) }

    // The Unit key runs this once each time the sheet enters composition, so the Health Connect
    // status shown is refreshed on every open.
    LaunchedEffect(Unit) {
        viewModel.refreshHealthConnectStatus()
    }

    // Keying on promptCopied restarts this effect each time the flag changes. Setting it to true
    // starts a 2000 ms timer that puts the button back to its normal label. Setting it to false
    // cancels nothing, because the timer is already done. A second copy within the 2 s window does
    // not extend it, since the flag is already true and the key does not change.
    LaunchedEffect(promptCopied) {
        if (promptCopied) {
            delay(2000)
            promptCopied = false
        }
    }

    // The result callback ignores which permissions were granted. It always asks the view model to
    // sync, and syncHealthConnectIfConnected decides what to do from the current connection state.
    val requestPermissions = rememberLauncherForActivityResult(PermissionController.createRequestPermissionResultContract()) {
        viewModel.syncHealthConnectIfConnected(true)
    }

    val exportLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri != null) {
            // File I/O and serialization run on Dispatchers.IO so the main thread is never blocked
            // by a large backup. The view model is only called back on Main.
            scope.launch(Dispatchers.IO) {
                try {
                    val jsonString = viewModel.serializeExportJson()
                    // `use` closes the output stream even if write throws. The exception is then
                    // caught below and reported with its localized message.
                    context.contentResolver.openOutputStream(uri)?.use { outputStream ->
                        outputStream.write(jsonString.toByteArray())
                    }
                    withContext(Dispatchers.Main) {
                        viewModel.postImportMessage("Successfully exported and saved backup JSON! 📁")
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        viewModel.postImportMessage("Export failed: ${e.localizedMessage}")
                    }
                }
            }
        }
    }

    val importReplaceLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            scope.launch(Dispatchers.IO) {
                // Reading happens off the main thread. A blank result counts as a failed read, so
                // an empty file never reaches replaceDatabaseFromJson.
                val jsonContent = readTextFromUri(context, uri)
                withContext(Dispatchers.Main) {
                    if (jsonContent.isNotBlank()) {
                        // The sheet is dismissed right after the replace call is issued. Any
                        // outcome reaches the user through the view model's message, not through
                        // this sheet.
                        viewModel.replaceDatabaseFromJson(jsonContent)
                        onDismiss()
                    } else {
                        viewModel.postImportMessage("Failed to read backup file or file was empty.")
                    }
                }
            }
        }
    }

    val importMergeLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            scope.launch(Dispatchers.IO) {
                // This is the same flow as the replace launcher, except it calls the merging
                // import. A blank file keeps the sheet open and posts a message instead.
                val jsonContent = readTextFromUri(context, uri)
                withContext(Dispatchers.Main) {
                    if (jsonContent.isNotBlank()) {
                        viewModel.importDatabaseFromJson(jsonContent)
                        onDismiss()
                    } else {
                        viewModel.postImportMessage("Failed to read backup file or file was empty.")
                    }
                }
            }
        }
    }

    val trackerFilesLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        if (uris.isNotEmpty()) {
            scope.launch(Dispatchers.IO) {
                // Any file whose name or bytes cannot be read is silently dropped, and the import
                // goes ahead with the rest. For example, 3 picked files with 1 unreadable gives 2
                // (name, bytes) pairs. The error message appears only when none of the files could
                // be read.
                val fileBytesList = uris.mapNotNull { uri ->
                    val name = com.exercise.setlog.util.trackerFileName(context, uri)
                    val bytes = com.exercise.setlog.data.local.SetLogJson.readBytesFromUri(context, uri)
                    if (name != null && bytes != null) name to bytes else null
                }
                withContext(Dispatchers.Main) {
                    if (fileBytesList.isNotEmpty()) {
                        viewModel.beginTrackerImport(fileBytesList)
                        onDismiss()
                    } else {
                        viewModel.postImportMessage("Failed to read tracker data files.")
                    }
                }
            }
        }
    }

    androidx.compose.material3.ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = SurfaceDark
    ) {
    }

    // IMPORT MERGE FORM SHEET
    if (showMergeSheet) {
        SetLogFormSheet(
            title = "Import JSON",
            subtitle = "Merges safely into your history (setlog-import-v1 or backup JSON)",
            primaryLabel = "Import Pasted JSON",
            primaryEnabled = pastedJson.isNotBlank(),
            onPrimary = {
                viewModel.importDatabaseFromJson(pastedJson)
                showMergeSheet = false
                onDismiss()
            },
            onDismiss = { showMergeSheet = false }
        ) {
            // Choose Files button
            OutlinedButton(
                onClick = {
                    showMergeSheet = false
                    importMergeLauncher.launch(arrayOf(
                        "application/json",
                        "text/plain",
                        "*/*"
                    ))
                },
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

            // Paste from clipboard button
            OutlinedButton(
                onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = clipboard.primaryClip
                    val clipText = if (clip != null && clip.itemCount > 0) {
                        // coerceToText turns non-text clip items, such as URIs or intents, into
                        // text. A null result becomes an empty string, so a missing or non-text
                        // clip shows the "Clipboard is empty" notice.
                        clip.getItemAt(0).coerceToText(context)?.toString() ?: ""
                    } else {
                        ""
                    }
                    if (clipText.isNotBlank()) {
                        // Pasting replaces anything already typed in the field; it does not
                        // append.
                        pastedJson = clipText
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

            // Manual paste input box
            OutlinedTextField(
                value = pastedJson,
                onValueChange = { pastedJson = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.bodySmall.copy(
                    color = TextPrimary,
                    fontFamily = FontFamily.Monospace
                ),
                placeholder = {
                    Text(
                        "{\n \"formatVersion\": 2,\n ...\n}",
                        color = TextSecondary,
                        style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace)
                    )
                },
                maxLines = 10,
                minLines = 5
            )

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
                // The prompt text comes from the view model and is placed on the system clipboard
                // as plain text. promptCopied then switches the button to its copied look for the
                // 2 s window handled by the effect above.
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
                    Icon(
                        if (promptCopied) Icons.Default.Check else Icons.Default.ContentCopy,
                        contentDescription = "Copy Prompt",
                        tint = if (promptCopied) AccentEmerald else TextSecondary,
                        modifier = Modifier.size(14.dp)
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = if (promptCopied) "COPIED TO CLIPBOARD!" else "COPY AI IMPORT PROMPT",
                        fontWeight = FontWeight.ExtraBold,
                        color = if (promptCopied) AccentEmerald else TextPrimary,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }

    // OVERWRITE DATA CONFIRM NOTICE
    if (showOverwriteConfirm) {
        // The file picker opens only after explicit confirmation. The confirm flag is cleared
        // first, so the confirm sheet is gone by the time the picker opens.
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
        // undoLastImport is called, and the whole data sheet is then dismissed.
        SetLogConfirmSheet(
            title = "Undo Last Import?",
            message = "This restores your database to the exact snapshot saved right before your most recent import.",
            confirmLabel = "Undo Import",
            isDestructive = false,
            onDismiss = { showUndoConfirm = false },
            onConfirm = {
                showUndoConfirm = false
                viewModel.undoLastImport()
                onDismiss()
            }
        )
    }
}
