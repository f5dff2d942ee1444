package com.exercise.setlog.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.exercise.setlog.ui.viewmodel.SetLogViewModel

/**
 * The view model's message ([SetLogViewModel.undoToastEvent]) as a snackbar at the bottom of the
 * screen, with "Undo" where the message carries an undo. Drawn once by MainActivity over every screen;
 * a modal sheet that posts messages while it stays open draws it too, over its own window.
 */
@Composable
fun UndoToastHost(viewModel: SetLogViewModel, modifier: Modifier = Modifier.fillMaxSize()) {
    val undoEvent by viewModel.undoToastEvent.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }

    LaunchedEffect(undoEvent) {
        val event = undoEvent ?: return@LaunchedEffect
        val result = snackbarHostState.showSnackbar(
            message = event.message,
            actionLabel = if (event.onUndo != null) "Undo" else null,
            duration = SnackbarDuration.Indefinite,
        )
        // The view model hides its toast after a while, which cancels this effect and the snackbar.
        if (result == SnackbarResult.ActionPerformed) viewModel.triggerCurrentUndo() else viewModel.dismissUndoToast()
    }

    Box(modifier.navigationBarsPadding(), contentAlignment = Alignment.BottomCenter) {
        SnackbarHost(snackbarHostState)
    }
}
