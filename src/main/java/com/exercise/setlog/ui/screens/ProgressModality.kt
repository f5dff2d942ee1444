package com.exercise.setlog.ui.screens

/**
 * Private to this file; each modality carries its display text.
 */
private enum class ProgressModality(val label: String) {
    LIFTING("Lifting"),
    RUNNING("Running"),
}
