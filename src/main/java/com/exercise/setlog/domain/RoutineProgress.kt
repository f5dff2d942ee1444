/*
 * Pairs one routine with its progress figures and turns them into a one-line status text.
 * statusSummary adds parts in a fixed order: schedule, weekly target count, weekly miles for RUN
 * routines, then how recently the routine was done. It takes today as an argument instead of
 * reading the clock.
 */
package com.exercise.setlog.domain

import com.exercise.setlog.data.model.RoutineWithItems
import java.time.LocalDate

data class RoutineProgress(
    val routineWithItems: RoutineWithItems,
    val doneToday: Boolean,
    val doneThisWeek: Int,
    val weeklyMiles: Double = 0.0,
    val lastDoneDate: LocalDate?,
    val scheduledToday: Boolean,
    val isRecommended: Boolean,
    val reasonBadge: String?
) {
    fun statusSummary(today: LocalDate): String {
        val r = routineWithItems.routine
        val parts = mutableListOf<String>()
        
        // A scheduled day not yet done replaces the day list. After it is done, the day list shows
        // instead, e.g. mask 5 gives Mon/Wed.
        if (scheduledToday && !doneToday) {
            parts += "Scheduled today"
        } else if (r.scheduledDaysMask != 0) {
            parts += RoutineScheduleUtils.formatDaysShort(r.scheduledDaysMask)
        }
        
        if (r.targetPerWeek > 0) {
            parts += "$doneThisWeek/${r.targetPerWeek} this wk"
        }
        
        if (r.routineKind == com.exercise.setlog.data.model.RoutineKind.RUN && weeklyMiles > 0.05) {
            parts += String.format(java.util.Locale.US, "%.1f mi", weeklyMiles)
        }
        
        if (doneToday) {
            parts += "Done today"
        } else if (lastDoneDate != null) {
            // A lastDoneDate after today is clamped to 0 and reads as Done today. A date 3 days
            // back gives Last: 3d ago.
            val daysAgo = java.time.temporal.ChronoUnit.DAYS.between(lastDoneDate, today).coerceAtLeast(0)
            if (daysAgo == 0L) parts += "Done today"
            else if (daysAgo == 1L) parts += "Last: yesterday"
            else parts += "Last: ${daysAgo}d ago"
        }
        
        // With no parts the joined text is blank, so the fallback is returned.
        return parts.joinToString(" · ").ifBlank { "Ready anytime" }
    }
}
