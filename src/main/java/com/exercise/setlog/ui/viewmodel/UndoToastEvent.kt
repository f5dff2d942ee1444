package com.exercise.setlog.ui.viewmodel

/**
 * One-off UI message with an optional undo action.
 */
data class UndoToastEvent(
    val id: Long = System.nanoTime(),
    val message: String,
    val onUndo: (() -> Unit)? = null
)
