/*
 * Lists the exercise hub tabs, each paired with its display label.
 */
package com.exercise.setlog.ui.screens

enum class ExerciseHubTab(val label: String) {
    PROGRESS("Progress"),
    HISTORY("History"),
    FORM("Form"),
}
