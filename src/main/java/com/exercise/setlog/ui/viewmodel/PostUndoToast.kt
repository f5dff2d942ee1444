/*
 * Hides the undo toast after 5.5 s when it offers undo, otherwise after 4 s.
 */
package com.exercise.setlog.ui.viewmodel

import kotlinx.coroutines.delay

internal suspend fun postUndoToast(
    onUndo: (() -> Unit)?,
    model: SetLogViewModel,
    event: UndoToastEvent,
) {
            delay(if (onUndo != null) 5500L else 4000L)
            val cur = model._undoToastEvent.value
            // Matching the id keeps a newer toast posted during the delay.
            if (cur != null && cur.id == event.id) {
                model._undoToastEvent.value = null
            }
}
