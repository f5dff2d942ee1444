/*
 * Snapshot of the timer settings. The defaults equal the fallbacks AppPreferences uses for missing
 * keys.
 */
package com.exercise.setlog.data.prefs

data class TimerPrefs(
    val globalDefaultRestSeconds: Int = 90,
    val overdueNudgeEnabled: Boolean = true,
    val lastLocationId: String? = null,
)
