/*
 * Formats seconds as minutes and seconds, so 125 becomes 2:05.
 */
package com.exercise.setlog.timer

import java.util.Locale

object TimerFormatter {
    fun formatClock(totalSeconds: Int): String {
        // Negative input shows as 0:00.
        val safe = totalSeconds.coerceAtLeast(0)
        val minutes = safe / 60
        val seconds = safe % 60
        return "%d:%02d".format(Locale.US, minutes, seconds)
    }
}
