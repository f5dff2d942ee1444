/*
 * Shows a confirm sheet driven by AppUpdater.state. Available offers Install.
 * NeedsInstallPermission offers Install, or a jump to the system permission screen until that
 * grant exists. Checking, downloading and waiting states draw nothing. When first composed it
 * starts a check unless a release is already Available, so a prompt opened in a fresh process
 * still has something to show. Any other state except Idle closes the prompt through onDismiss.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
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
    // Collected as Compose state, so each AppUpdater transition recomposes and selects a different
    // branch of the when below.
    val state by AppUpdater.state.collectAsState()
    LaunchedEffect(Unit) {
        // Runs once when the prompt enters composition and reads the state at that moment. It
        // skips the check when a release is already waiting.
        if (state !is AppUpdater.State.Available) AppUpdater.check(context)
    }
    // Binding s makes the subject a plain local value, which Kotlin can smart-cast; the delegated
    // state property cannot be smart-cast.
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
        is AppUpdater.State.NeedsInstallPermission -> {
            // Read again on each return to the app, so once the grant is given confirm installs.
            var canInstall by remember { mutableStateOf(AppUpdater.canRequestInstalls(context)) }
            // Switches the confirm label from "Open settings" to "Install" after the user returns
            // from granting the permission.
            LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { canInstall = AppUpdater.canRequestInstalls(context) }
            // Dismissing here only calls onDismiss, while dismissing the Available sheet also
            // records the dismissal with AppUpdater.dismissPrompt.
            SetLogConfirmSheet(
                title = "Allow installs",
                message = "Set Log needs permission to install its update.",
                confirmLabel = if (canInstall) "Install" else "Open settings",
                isDestructive = false,
                onDismiss = onDismiss,
                onConfirm = {
                    if (canInstall) scope.launch { AppUpdater.install(context, s.release, s.notes) }
                    else context.startActivity(AppUpdater.installPermissionIntent(context))
                },
            )
        }
        is AppUpdater.State.Checking, is AppUpdater.State.Downloading,
        is AppUpdater.State.WaitingForConfirmation -> Unit
        else -> LaunchedEffect(s) { if (s !is AppUpdater.State.Idle) onDismiss() }
    }
}
