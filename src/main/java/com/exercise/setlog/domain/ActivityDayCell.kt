/*
 * Summarizes one day's activity for a heatmap cell and tests whether that day satisfies a weekly
 * goal; lift and run flags default from the kind.
 */
package com.exercise.setlog.domain

import com.exercise.setlog.data.model.RoutineKind
import com.exercise.setlog.data.model.RoutineWithItems
import java.time.LocalDate

data class ActivityDayCell(
    val date: LocalDate,
    val kind: DayActivityKind,
    val liftIntensity: Int,
    val liftSets: Int,
    val runMiles: Double,
    val summaryLabel: String,
    val primarySessionId: String?,
    val primaryRunId: String?,
    val isFuture: Boolean,
    val isToday: Boolean,
    /** Total minutes of activity that day. */
    val totalMinutes: Int = 0,
    /** Number of sessions that day. */
    val sessionCount: Int = 0,
    val durationIntensity: Int = 0,
    val hasLift: Boolean = kind == DayActivityKind.LIFT || kind == DayActivityKind.BOTH,
    val hasRun: Boolean = kind == DayActivityKind.RUN || kind == DayActivityKind.BOTH,
    val hasSwim: Boolean = false,
    val routineIds: Set<String> = emptySet(),
) {
    /**
     * True when any flag is set or the kind is anything but NONE, so a cell whose flags were
     * passed as false still counts if its kind says otherwise.
     */
    val hasAnyActivity: Boolean
        get() = hasLift || hasRun || hasSwim || kind != DayActivityKind.NONE

    fun matchesGoal(
        goal: WeeklyGoal,
        routinesById: Map<String, RoutineWithItems> = emptyMap(),
    ): Boolean =
        when (goal.type) {
            WeeklyGoalType.LIFTS_PER_WEEK -> hasLift
            // Mileage goals count a day the same as run-count goals; distance is not checked here.
            WeeklyGoalType.RUNS_PER_WEEK,
            WeeklyGoalType.MILES_PER_WEEK,
            -> hasRun
            WeeklyGoalType.SWIMS_PER_WEEK -> hasSwim
            WeeklyGoalType.ROUTINE_PER_WEEK -> {
                val routineId = goal.routineId
                // A missing id or one absent from the map leaves the routine type null, so the
                // check falls to membership, where a null id yields false.
                val routine = routineId?.let { routinesById[it] }
                val routineType = routine?.routine?.routineKind
                // Run routines count any run on the day; others need the routine itself
                if (routineType == RoutineKind.RUN) {
                    hasRun
                } else {
                    routineId != null && routineIds.contains(routineId)
                }
            }
        }
}
