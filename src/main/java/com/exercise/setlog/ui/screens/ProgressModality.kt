package com.exercise.setlog.ui.screens

/**
 * Each modality carries its display text.
 */
internal enum class ProgressModality(val label: String) {
    LIFTING("Lifting"),
    RUNNING("Running"),
}
