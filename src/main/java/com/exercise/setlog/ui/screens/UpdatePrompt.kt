package com.exercise.setlog.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.exercise.setlog.ui.components.SetLogConfirmSheet
import com.exercise.setlog.update.AppUpdater
import kotlinx.coroutines.launch

/**
 * The prompt that the update notification opens (MainActivity's showUpdateFromNotification): the
 * release AppUpdater found, with Install; a new process checks again first.
 */
@Composable
fun UpdatePrompt(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state by AppUpdater.state.collectAsState()
    LaunchedEffect(Unit) {
        if (state !is AppUpdater.State.Available) AppUpdater.check(context)
    }
    when (val s = state) {
        is AppUpdater.State.Available -> SetLogConfirmSheet(
            title = "Update available",
            message = listOf("Set Log ${s.release.version} is ready to install.", s.notes)
                .filter { it.isNotBlank() }.joinToString("\n\n"),
            confirmLabel = "Install",
            isDestructive = false,
            onDismiss = {
                AppUpdater.dismissPrompt(context, s.release)
                onDismiss()
            },
            onConfirm = { scope.launch { AppUpdater.install(context, s.release, s.notes) } },
        )
        is AppUpdater.State.NeedsInstallPermission -> SetLogConfirmSheet(
            title = "Allow installs",
            message = "Set Log needs permission to install its update.",
            confirmLabel = "Open settings",
            isDestructive = false,
            onDismiss = onDismiss,
            onConfirm = { context.startActivity(AppUpdater.installPermissionIntent(context)) },
        )
        is AppUpdater.State.Checking, is AppUpdater.State.Downloading,
        is AppUpdater.State.WaitingForConfirmation -> Unit
        else -> LaunchedEffect(s) { if (s !is AppUpdater.State.Idle) onDismiss() }
    }
}
