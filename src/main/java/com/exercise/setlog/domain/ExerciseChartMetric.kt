/*
 * Defines three exercise chart metrics, each carrying a fixed label string.
 */
package com.exercise.setlog.domain

enum class ExerciseChartMetric(val label: String) {
    PRIMARY("Top Weight"),
    SECONDARY("Est. 1RM"),
    VOLUME("Volume"),
}
