package com.exercise.setlog.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import com.exercise.setlog.ui.viewmodel.SetLogViewModel

/** The top edge of the bottom controls held by each [BottomControlsBelowMessages], with the root that it lies in. */
private val bottomControlTops = mutableStateMapOf<Any, Pair<LayoutCoordinates, Float>>()

/** The height of the message on show, by the root of the host that shows it. */
private val shownMessageHeights = mutableStateMapOf<LayoutCoordinates, Int>()

/**
 * Holds the controls that a screen keeps at the bottom of the window (home's bar, the workout's dock).
 * Messages show above them, in room kept free of the screen's content while a message shows.
 */
@Composable
fun BottomControlsBelowMessages(content: @Composable () -> Unit) {
    val key = remember { Any() }
    var root by remember { mutableStateOf<LayoutCoordinates?>(null) }
    DisposableEffect(key) { onDispose { bottomControlTops.remove(key) } }
    Column {
        Spacer(Modifier.height(with(LocalDensity.current) { (shownMessageHeights[root] ?: 0).toDp() }))
        Box(
            Modifier.onGloballyPositioned {
                root = it.findRootCoordinates()
                bottomControlTops[key] = it.findRootCoordinates() to it.positionInRoot().y
            },
        ) { content() }
    }
}

/**
 * The view model's message ([SetLogViewModel.undoToastEvent]) as a snackbar at the bottom of the
 * screen, above the controls held by [BottomControlsBelowMessages], with "Undo" where the message
 * carries an undo. Drawn once by MainActivity over every screen; a modal sheet that posts messages while it
 * stays open draws it too, in its own window.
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

    // The host's bottom edge and root; the message keeps clear of the held controls in the same root.
    var hostBottom by remember { mutableStateOf<Pair<LayoutCoordinates, Float>?>(null) }
    val clearance = hostBottom?.let { (root, bottom) ->
        bottomControlTops.values.filter { it.first == root }.maxOfOrNull { (_, top) -> bottom - top }
    }?.coerceAtLeast(0f) ?: 0f
    Box(
        modifier.navigationBarsPadding()
            .onGloballyPositioned { hostBottom = it.findRootCoordinates() to it.positionInRoot().y + it.size.height },
        contentAlignment = Alignment.BottomCenter,
    ) {
        SnackbarHost(
            snackbarHostState,
            Modifier.padding(bottom = with(LocalDensity.current) { clearance.toDp() })
                .onSizeChanged { size -> hostBottom?.let { shownMessageHeights[it.first] = size.height } },
        )
    }
    DisposableEffect(Unit) { onDispose { hostBottom?.let { shownMessageHeights.remove(it.first) } } }
}
