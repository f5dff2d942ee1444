/*
 * Progress time windows in days; ALL has no day limit.
 */
package com.exercise.setlog.domain

enum class ProgressRange(val label: String, val days: Int?) {
    DAYS_30("30d", 30),
    DAYS_90("90d", 90),
    MONTHS_6("6M", 180),
    ALL("All", null)
}
