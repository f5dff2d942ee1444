/*
 * Turns weekly goals and logged workouts into goal progress values and into the chip list for a
 * weekly strip. A few predicates classify session exercises by type and name, and matchesSession
 * and matchesRun apply the same rules to decide whether one session or one run record counts
 * toward a goal. evaluate limits finished sessions and run records to a rolling seven-day window
 * of local dates. It computes counts and mileage once, then maps each goal to a
 * WeeklyGoalProgress. buildStripChips calls evaluate, orders the results, and appends lift, run
 * and swim summary chips when no goal's modality covers them and matching history exists.
 */
package com.exercise.setlog.domain

import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.RoutineKind
import com.exercise.setlog.data.model.RoutineWithItems
import com.exercise.setlog.data.model.RunRecordEntity
import com.exercise.setlog.data.model.SessionExerciseWithDetails
import com.exercise.setlog.data.model.WorkoutSessionWithDetails
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Holds no state: every result comes from the arguments, and the defaults for today and zoneId
 * read the current clock and the system zone.
 */
object WeeklyGoalsEngine {
    /**
     * Requires CARDIO type and a case-insensitive "run" substring in the name. A cardio exercise
     * without that substring can still count toward run goals when one of its sets logs more than
     * 0.01 miles.
     */
    fun isRunExercise(ex: SessionExerciseWithDetails) =
        ex.exercise.type == ExerciseType.CARDIO && ex.exercise.name.contains("run", ignoreCase = true)

    /**
     * Checks only the name, case-insensitively, so an exercise of any type whose name contains
     * "swim" counts. The lift and run paths therefore exclude it explicitly.
     */
    fun isSwimExercise(ex: SessionExerciseWithDetails) =
        ex.exercise.name.contains("swim", ignoreCase = true)

    /**
     * An exercise counts only once it has at least one set, so a session holding an empty swim
     * entry is not a swim.
     */
    fun isSwimSession(session: WorkoutSessionWithDetails): Boolean =
        session.exercises.any { ex ->
            isSwimExercise(ex) && ex.sets.isNotEmpty()
        }

    /**
     * Any non-cardio, non-swim exercise with a set makes the session a lift, so one session can be
     * both a lift and a swim.
     */
    fun isLiftSession(session: WorkoutSessionWithDetails): Boolean =
        session.exercises.any { ex ->
            ex.exercise.type != ExerciseType.CARDIO &&
                !isSwimExercise(ex) &&
                ex.sets.isNotEmpty()
        }

    /**
     * Decides whether one session would count toward the goal, following evaluate's per-type
     * rules. The map is needed only to resolve the routine kind for routine goals.
     */
    fun matchesSession(
        goal: WeeklyGoal,
        session: WorkoutSessionWithDetails,
        routinesById: Map<String, RoutineWithItems>
    ): Boolean =
        when (goal.type) {
            WeeklyGoalType.LIFTS_PER_WEEK -> isLiftSession(session)
            // Miles and run goals share one test: an exercise with sets that is either a run
            // exercise or non-swim cardio with some set above 0.01 miles. A bike entry logging 5
            // miles matches, while a cardio entry with no distance and no "run" in its name does
            // not.
            WeeklyGoalType.MILES_PER_WEEK,
            WeeklyGoalType.RUNS_PER_WEEK ->
                session.exercises.any { ex ->
                    ex.sets.isNotEmpty() && (
                        isRunExercise(ex) ||
                            (
                            ex.exercise.type == ExerciseType.CARDIO &&
                                !isSwimExercise(ex) &&
                                ex.sets.any { (it.distanceMiles ?: 0.0) > 0.01 }
                            )
                        )
                }
            WeeklyGoalType.SWIMS_PER_WEEK -> isSwimSession(session)
            // A RUN-kind routine matches any session that a run goal matches, whatever the session's
            // own routineId. A missing goal routineId never matches, and an unknown routine falls
            // back to comparing ids.
            WeeklyGoalType.ROUTINE_PER_WEEK -> {
                val routine = goal.routineId?.let { routinesById[it] }
                val kind = routine?.routine?.routineKind
                when {
                    // Recurses with a copy retyped to RUNS_PER_WEEK so run routines reuse the run
                    // test. The retyped branch never reads routineId, so the recursion stops after
                    // one step.
                    kind == RoutineKind.RUN ->
                        matchesSession(goal.copy(type = WeeklyGoalType.RUNS_PER_WEEK), session, routinesById)
                    goal.routineId == null -> false
                    else -> session.session.routineId == goal.routineId
                }
            }
        }

    /**
     * Run records carry no exercise detail, so they match by goal type alone.
     */
    fun matchesRun(
        goal: WeeklyGoal,
        run: RunRecordEntity,
        routinesById: Map<String, RoutineWithItems>
    ): Boolean =
        when (goal.type) {
            WeeklyGoalType.LIFTS_PER_WEEK,
            WeeklyGoalType.SWIMS_PER_WEEK -> false
            WeeklyGoalType.RUNS_PER_WEEK,
            WeeklyGoalType.MILES_PER_WEEK -> true
            // A routine goal accepts run records only when its routine resolves to RUN kind; a
            // null or unknown routineId gives false.
            WeeklyGoalType.ROUTINE_PER_WEEK -> {
                val routine = goal.routineId?.let { routinesById[it] }
                routine?.routine?.routineKind == RoutineKind.RUN
            }
        }

    /**
     * Returns one progress entry per goal, in goal order. The counts below are computed once from
     * the window and shared by all goals.
     */
    fun evaluate(
        goals: List<WeeklyGoal>,
        sessions: List<WorkoutSessionWithDetails>,
        runRecords: List<RunRecordEntity>,
        routines: List<RoutineWithItems>,
        today: LocalDate = LocalDate.now(),
        zoneId: ZoneId = ZoneId.systemDefault()
    ): List<WeeklyGoalProgress> {
        if (goals.isEmpty()) return emptyList()

        // The window is seven local dates, inclusive: today minus 6 through today. If today is a
        // Wednesday, it spans the previous Thursday to this Wednesday, and start times after today
        // in zoneId fall outside.
        val windowStart = today.minusDays(6)
        fun inWindow(millis: Long): Boolean {
            val date = Instant.ofEpochMilli(millis).atZone(zoneId).toLocalDate()
            return !date.isBefore(windowStart) && !date.isAfter(today)
        }

        val routinesById = routines.associateBy { it.routine.id }

        // Only finished sessions count, and they are placed in the window by start time. A session
        // that starts before windowStart is excluded even if it finishes inside the window.
        val sessionsInWindow = sessions.filter { it.session.finishedAt != null && inWindow(it.session.startedAt) }
        val runsInWindow = runRecords.filter { inWindow(it.startedAt) }
        // Ids of sessions linked to an in-window run record. Those sessions are skipped below, so
        // a run logged both ways is counted once.
        val runRunSessionIds = runsInWindow.mapNotNull { it.sessionId }.toSet()

        val liftCount = sessionsInWindow.count { isLiftSession(it) }
        val swimCount = sessionsInWindow.count { isSwimSession(it) }

        val runNotesCount = runsInWindow.size
        val runNotesMiles = runsInWindow.sumOf { it.distanceMiles }

        // Uses the same test as the run branch of matchesSession, with two differences. A run
        // exercise must also be non-swim, and sessions already represented by a run record are
        // excluded.
        val cardioSessionsWithoutRun = sessionsInWindow.filter { session ->
            session.session.id !in runRunSessionIds &&
                session.exercises.any { ex ->
                    ex.exercise.type == ExerciseType.CARDIO &&
                        !isSwimExercise(ex) &&
                        ex.sets.isNotEmpty() &&
                        (
                            isRunExercise(ex) ||
                                ex.sets.any { (it.distanceMiles ?: 0.0) > 0.01 }
                            )
                }
        }

        // Example: 2 run records in the window plus 1 unlinked session with a run exercise gives
        // 3.
        val runSessionCount = runNotesCount + cardioSessionsWithoutRun.size
        // Sums every set distance of each non-swim cardio exercise in those sessions, with null
        // taken as 0. Sets at or below the 0.01 threshold are included.
        val swimSessionMiles = cardioSessionsWithoutRun.sumOf { session ->
            session.exercises
                .filter { it.exercise.type == ExerciseType.CARDIO && !isSwimExercise(it) }
                .sumOf { ex ->
                    ex.sets.sumOf { set -> set.distanceMiles ?: 0.0 }
                }
        }
        val runWeeklyMiles = runNotesMiles + swimSessionMiles

        return goals.map { goal ->
            when (goal.type) {
                WeeklyGoalType.LIFTS_PER_WEEK -> {
                    // Count goals round the stored target and floor it at 1: 2.4 becomes 2 and 0.3
                    // becomes 1. The floor also keeps the fraction below from dividing by zero.
                    val target = goal.target.roundToInt().coerceAtLeast(1)
                    val current = liftCount
                    val met = current >= target
                    // statusText reads like "2/3", or "3/3 ✓" once met. The fraction is clamped to
                    // 0..1, so 4 of 2 gives 1.
                    WeeklyGoalProgress(
                        goal = goal,
                        current = current.toDouble(),
                        target = target.toDouble(),
                        isMet = met,
                        statusText = "$current/$target${if (met) " ✓" else ""}",
                        modality = GoalModality.LIFT,
                        isContinuous = false,
                        discreteCurrent = current,
                        discreteTarget = target,
                        continuousFraction = (current.toFloat() / target).coerceIn(0f, 1f)
                    )
                }
                WeeklyGoalType.RUNS_PER_WEEK -> {
                    val target = goal.target.roundToInt().coerceAtLeast(1)
                    val current = runSessionCount
                    val met = current >= target
                    WeeklyGoalProgress(
                        goal = goal,
                        current = current.toDouble(),
                        target = target.toDouble(),
                        isMet = met,
                        statusText = "$current/$target${if (met) " ✓" else ""}",
                        modality = GoalModality.RUN,
                        isContinuous = false,
                        discreteCurrent = current,
                        discreteTarget = target,
                        continuousFraction = (current.toFloat() / target).coerceIn(0f, 1f)
                    )
                }
                WeeklyGoalType.MILES_PER_WEEK -> {
                    // Mile targets are floored at 0.5 rather than rounded.
                    val target = goal.target.coerceAtLeast(0.5)
                    val current = runWeeklyMiles
                    // A 0.05 mile tolerance means a total that displays as the target counts as
                    // met. For example, 4.96 of 5 is met and shows as "5/5 mi ✓".
                    val met = 0.05 + current >= target
                    val label = "${formatMiles(current)}/${formatMiles(target)} mi${if (met) " ✓" else ""}"
                    // The continuous goal leaves the discrete fields at 0 and reports progress
                    // only through the fraction; 2.5 of 5 miles gives 0.5.
                    WeeklyGoalProgress(
                        goal = goal,
                        current = current,
                        target = target,
                        isMet = met,
                        statusText = label,
                        modality = GoalModality.RUN,
                        isContinuous = true,
                        discreteCurrent = 0,
                        discreteTarget = 0,
                        continuousFraction = (current / target).toFloat().coerceIn(0f, 1f)
                    )
                }
                WeeklyGoalType.SWIMS_PER_WEEK -> {
                    val target = goal.target.roundToInt().coerceAtLeast(1)
                    val current = swimCount
                    val met = current >= target
                    WeeklyGoalProgress(
                        goal = goal,
                        current = current.toDouble(),
                        target = target.toDouble(),
                        isMet = met,
                        statusText = "$current/$target${if (met) " ✓" else ""}",
                        modality = GoalModality.SWIM,
                        isContinuous = false,
                        discreteCurrent = current,
                        discreteTarget = target,
                        continuousFraction = (current.toFloat() / target).coerceIn(0f, 1f)
                    )
                }
                WeeklyGoalType.ROUTINE_PER_WEEK -> {
                    val routine = goal.routineId?.let { routinesById[it] }
                    // A routine goal whose routine is RUN kind shows run progress with RUN
                    // modality. Any other routine, including one absent from routines, counts
                    // finished sessions with the same routineId and shows as LIFT.
                    val isRunRoutine = routine?.routine?.routineKind == RoutineKind.RUN
                    val current = when {
                        isRunRoutine -> runSessionCount
                        else -> sessionsInWindow.count { goal.routineId != null && it.session.routineId == goal.routineId }
                    }
                    val target = goal.target.roundToInt().coerceAtLeast(1)
                    val met = current >= target
                    WeeklyGoalProgress(
                        goal = goal,
                        current = current.toDouble(),
                        target = target.toDouble(),
                        isMet = met,
                        statusText = "$current/$target${if (met) " ✓" else ""}",
                        modality = if (isRunRoutine) GoalModality.RUN else GoalModality.LIFT,
                        isContinuous = false,
                        discreteCurrent = current,
                        discreteTarget = target,
                        continuousFraction = (current.toFloat() / target).coerceIn(0f, 1f)
                    )
                }
            }
        }
    }

    /**
     * Rounds to one decimal with a US locale, so the separator is a dot, then drops a trailing
     * ".0". For example, 3.14 gives "3.1" and 3.0 gives "3".
     */
    fun formatMiles(miles: Double): String =
        String.format(Locale.US, "%.1f", miles).removeSuffix(".0")

    /**
     * Strip chips: goal chips plus summary chips for modalities not covered by a goal.
     * Weekly window = last 7 rolling days.
     */
    fun buildStripChips(
        goals: List<WeeklyGoal>,
        sessions: List<WorkoutSessionWithDetails>,
        runRecords: List<RunRecordEntity>,
        routines: List<RoutineWithItems>,
        today: LocalDate = LocalDate.now(),
        zoneId: ZoneId = ZoneId.systemDefault()
    ): List<WeeklyStripChip> {
        // Unmet goals come first because false orders before true. Within each group the least
        // advanced fraction leads, so goals needing the most work head the strip.
        val progressItems = evaluate(goals, sessions, runRecords, routines, today, zoneId)
            .sortedWith(
                compareBy<WeeklyGoalProgress> { it.isMet }.thenBy { it.continuousFraction }
            )

        val goalChips = progressItems.map { progress ->
            WeeklyStripChip(
                id = progress.goal.id,
                label = progress.goal.label,
                modality = progress.modality,
                filterGoal = progress.goal,
                goalProgress = progress,
            )
        }

        // A routine goal covers RUN or LIFT according to its modality, so it suppresses that
        // summary chip too.
        val coveredByGoals = progressItems.map { it.modality }.toSet()
        val windowStart = today.minusDays(6)
        fun inWindow(millis: Long): Boolean {
            val date = Instant.ofEpochMilli(millis).atZone(zoneId).toLocalDate()
            return !date.isBefore(windowStart) && !date.isAfter(today)
        }
        val sessionsInWindow = sessions
            .filter { it.session.finishedAt != null && inWindow(it.session.startedAt) }
        val runsInWindow = runRecords.filter { inWindow(it.startedAt) }
        // Unlike the window-limited set in evaluate, this collects session ids from every run
        // record. Any session ever linked to a run record is left out of the run summary.
        val runRunSessionIds = runRecords.mapNotNull { it.sessionId }.toSet()

        // These presence checks scan all history, not just the window. A chip can therefore appear
        // with a count of 0 and the "0 in 7d" label.
        val hasLiftSessions = sessions.any { it.session.finishedAt != null && isLiftSession(it) }
        // Run activity exists if any run record exists, or if a finished unlinked session has a
        // run exercise with sets.
        val hasRunActivity = runRecords.isNotEmpty() ||
            sessions.any { session ->
                session.session.finishedAt != null &&
                    session.session.id !in runRunSessionIds &&
                    session.exercises.any { ex -> isRunExercise(ex) && ex.sets.isNotEmpty() }
            }
        val hasSwimSessions = sessions.any { it.session.finishedAt != null && isSwimSession(it) }

        val summaryChips = mutableListOf<WeeklyStripChip>()

        if (GoalModality.LIFT !in coveredByGoals && hasLiftSessions) {
            val liftSessions = sessionsInWindow.filter { isLiftSession(it) }
            val count = liftSessions.size
            val volumeLbs = liftSessions.sumOf { session ->
                WorkoutSummaryFormatter.totalVolumeLbs(session)
            }
            // Each session contributes its whole elapsed minutes, at least 1, so a 30-second
            // session adds 1 minute.
            val durationMinutes = liftSessions.sumOf { session ->
                session.session.finishedAt
                    ?.let { finish ->
                        ((finish - session.session.startedAt) / 60_000L).toInt().coerceAtLeast(1)
                    }
                    ?: 0
            }
            // A zero count takes precedence; otherwise the detail prefers volume, then duration,
            // then a plain label.
            val subLabel = when {
                count == 0 -> "0 in 7d"
                volumeLbs > 0.0 -> WorkoutSummaryFormatter.formatCompactVolume(volumeLbs)
                durationMinutes > 0 -> "${durationMinutes}m"
                else -> "Last 7d"
            }
            // Summary chips carry no goalProgress, only count text, detail text and
            // weeklyCountForSort. Their filter goal reuses the summary id with target 0.0.
            summaryChips += WeeklyStripChip(
                id = "summary_lift",
                label = "Lift",
                modality = GoalModality.LIFT,
                filterGoal = WeeklyGoal(
                    id = "summary_lift",
                    type = WeeklyGoalType.LIFTS_PER_WEEK,
                    label = "Lift",
                    target = 0.0,
                ),
                summaryCountText = "$count×",
                summaryDetailText = subLabel,
                weeklyCountForSort = count,
            )
        }

        if (GoalModality.RUN !in coveredByGoals && hasRunActivity) {
            // Narrower than evaluate: only sessions with a run exercise count here. Cardio with
            // distance but no "run" in its name is left out.
            val cardioSessionsWithoutRun = sessionsInWindow.filter { session ->
                session.session.id !in runRunSessionIds &&
                    session.exercises.any { ex -> isRunExercise(ex) && ex.sets.isNotEmpty() }
            }
            val runCount = runsInWindow.size + cardioSessionsWithoutRun.size
            // Miles come from run records plus the set distances of run exercises only.
            val runMiles = runsInWindow.sumOf { it.distanceMiles } +
                cardioSessionsWithoutRun.sumOf { session ->
                    session.exercises.filter { isRunExercise(it) }.sumOf { ex ->
                        ex.sets.sumOf { it.distanceMiles ?: 0.0 }
                    }
                }
            val subLabel = when {
                runCount == 0 -> "0 in 7d"
                // Mileage is shown only above 0.05, so 0.04 miles shows "Last 7d".
                runMiles > 0.05 -> "${formatMiles(runMiles)} mi"
                else -> "Last 7d"
            }
            summaryChips += WeeklyStripChip(
                id = "summary_run",
                label = "Run",
                modality = GoalModality.RUN,
                filterGoal = WeeklyGoal(
                    id = "summary_run",
                    type = WeeklyGoalType.RUNS_PER_WEEK,
                    label = "Run",
                    target = 0.0,
                ),
                summaryCountText = "$runCount×",
                summaryDetailText = subLabel,
                weeklyCountForSort = runCount,
            )
        }

        if (GoalModality.SWIM !in coveredByGoals && hasSwimSessions) {
            val swimSessions = sessionsInWindow.filter { isSwimSession(it) }
            val count = swimSessions.size
            val minutes = swimSessions.sumOf { session ->
                val setSeconds = session.exercises
                    .filter { isSwimExercise(it) }
                    .sumOf { ex -> ex.sets.sumOf { it.durationSeconds ?: 0 } }
                // Logged set durations take precedence over elapsed time: 90 seconds rounds to 2
                // minutes, and 20 seconds is raised to 1. With no set durations, the session's
                // start-to-finish span is used.
                if (setSeconds > 0) {
                    (setSeconds / 60.0).roundToInt().coerceAtLeast(1)
                } else {
                    session.session.finishedAt
                        ?.let { finish ->
                            ((finish - session.session.startedAt) / 60_000L).toInt().coerceAtLeast(1)
                        }
                        ?: 0
                }
            }
            val subLabel = when {
                count == 0 -> "0 in 7d"
                minutes > 0 -> "${minutes}m"
                else -> "Last 7d"
            }
            summaryChips += WeeklyStripChip(
                id = "summary_swim",
                label = "Swim",
                modality = GoalModality.SWIM,
                filterGoal = WeeklyGoal(
                    id = "summary_swim",
                    type = WeeklyGoalType.SWIMS_PER_WEEK,
                    label = "Swim",
                    target = 0.0,
                ),
                summaryCountText = "$count×",
                summaryDetailText = subLabel,
                weeklyCountForSort = count,
            )
        }

        // Summaries sort by weekly count, largest first. The sort is stable, so ties keep the
        // Lift, Run, Swim order, and goal chips always precede the summaries.
        val sortedSummaries = summaryChips.sortedByDescending { it.weeklyCountForSort }
        return goalChips + sortedSummaries
    }
}
