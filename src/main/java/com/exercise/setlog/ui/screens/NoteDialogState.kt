package com.exercise.setlog.ui.screens

/** State for the add or edit note dialog, with pre-loaded content when editing. */
internal data class NoteDialogState(
    val initialText: String,
    val initialPinned: Boolean,
    val isEditingExisting: Boolean,
)
