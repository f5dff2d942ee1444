/*
 * Chooses which routine to suggest for today and builds per-routine progress summaries from
 * routines, workout sessions and run records. Runs are gathered from run records and from finished
 * sessions with running cardio sets that no run record links to. Each routine then gets a Stat:
 * done today, count this week, weekly miles and last activity. A cascade picks the suggestion:
 * first a routine scheduled today but not done, then one behind on its weekly target in rotation
 * order, then an untargeted one.
 */
package com.exercise.setlog.domain

import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.RoutineEntity
import com.exercise.setlog.data.model.RoutineKind
import com.exercise.setlog.data.model.RoutineWithItems
import com.exercise.setlog.data.model.RunRecordEntity
import com.exercise.setlog.data.model.WorkoutSessionWithDetails
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

object RoutineRecommender {

    /** Default “meaningful” run when a routine has no distance or duration targets. */
    private const val DEFAULT_FREE_MILES = 0.5
    private const val DEFAULT_FREE_SECONDS = 600

    /**
     * A distance target takes precedence over a duration target, and each needs 90% of the goal:
     * 3.0 miles needs 2.7, and 30 minutes needs 1620 seconds. With neither target set, 0.5 miles
     * or 600 seconds is enough.
     */
    fun qualifiesForRunGoal(
        routine: RoutineEntity,
        distanceMiles: Double,
        durationSeconds: Int
    ): Boolean = when {
        routine.targetDistanceMiles != null && routine.targetDistanceMiles > 0.0 ->
            distanceMiles >= routine.targetDistanceMiles * 0.9
        routine.targetDurationMinutes != null && routine.targetDurationMinutes > 0 ->
            durationSeconds >= (routine.targetDurationMinutes * 60 * 0.9).toInt()
        else ->
            distanceMiles >= DEFAULT_FREE_MILES || durationSeconds >= DEFAULT_FREE_SECONDS
    }

    /**
     * Common shape for runs from run records and runs derived from sessions, so both are filtered
     * and counted the same way.
     */
    private data class RunSample(
        val startedAtMs: Long,
        val distanceMiles: Double,
        val durationSeconds: Int
    )

    fun compute(
        routines: List<RoutineWithItems>,
        sessions: List<WorkoutSessionWithDetails>,
        runRecords: List<RunRecordEntity> = emptyList(),
        today: LocalDate = LocalDate.now(),
        zoneId: ZoneId = ZoneId.systemDefault()
    ): RoutineRecommendation {
        /**
         * With no routines there is nothing to recommend or summarize.
         */
        if (routines.isEmpty()) return RoutineRecommendation(null, emptyList())

        /**
         * Ordering by sortOrder and then createdAt sets both the rotation and which routine wins
         * ties in the cascade.
         */
        val sorted = routines.sortedWith(compareBy({ it.routine.sortOrder }, { it.routine.createdAt }))
        /**
         * The week runs from the Monday on or before today, so on a Monday weekStart is today
         * itself.
         */
        val weekStart = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

        val finished = sessions.map { it.session }
        /**
         * Only finished sessions tied to a routine count, newest first, so firstOrNull later
         * yields the latest one.
         */
        val routineSessionsSorted = finished
            .filter { it.finishedAt != null && !it.routineId.isNullOrBlank() }
            .sortedByDescending { it.startedAt }

        /**
         * Sessions already represented by a run record are skipped below so the same run is not
         * counted twice.
         */
        val linkedRunSessionIds = runRecords.mapNotNull { it.sessionId }.toSet()
        val runSamples = runRecords
            .map { RunSample(it.startedAt, it.distanceMiles, it.movingDurationSeconds) }
            .toMutableList()

        sessions.forEach { details ->
            if (details.session.finishedAt == null) return@forEach
            if (details.session.id in linkedRunSessionIds) return@forEach
            // Matches cardio exercises whose name contains "run" in any case, then pools their
            // sets, treating a null distance or duration as zero.
            val cardioWork = details.exercises
                .filter { it.exercise.type == ExerciseType.CARDIO && it.exercise.name.contains("run", ignoreCase = true) }
                .flatMap { work -> work.sets }
            if (cardioWork.isEmpty()) return@forEach
            val miles = cardioWork.sumOf { it.distanceMiles ?: 0.0 }
            val seconds = cardioWork.sumOf { it.durationSeconds ?: 0 }
            // Cardio sets that add up to no distance and no time produce no sample.
            if (miles > 0.0 || seconds > 0) {
                runSamples.add(RunSample(details.session.startedAt, miles, seconds))
            }
        }
        val runSamplesSorted = runSamples.sortedByDescending { it.startedAtMs }

        data class Stat(
            val doneToday: Boolean,
            val doneThisWeek: Int,
            val weeklyMiles: Double,
            val lastDate: LocalDate?,
            val lastTimestampMs: Long?,
            val scheduledToday: Boolean,
        )

        val stats = sorted.associate { routineWithItems ->
            val routine = routineWithItems.routine
            val scheduledToday = RoutineScheduleUtils.isScheduledOn(routine.scheduledDaysMask, today.dayOfWeek)
            /**
             * RUN routines are credited by any run meeting their goal, not by routine id, so one
             * run can count for several RUN routines.
             */
            if (routine.routineKind == RoutineKind.RUN) {
                val runSamplesForRoutine = runSamplesSorted.filter { sample ->
                    qualifiesForRunGoal(routine, sample.distanceMiles, sample.durationSeconds)
                }
                val dates = runSamplesForRoutine.map {
                    Instant.ofEpochMilli(it.startedAtMs).atZone(zoneId).toLocalDate()
                }
                val done = dates.any { it == today }
                val weekRuns = runSamplesForRoutine.filter { sample ->
                    val d = Instant.ofEpochMilli(sample.startedAtMs).atZone(zoneId).toLocalDate()
                    // Inclusive range from weekStart to today, so samples dated after today are
                    // not counted.
                    !d.isBefore(weekStart) && !d.isAfter(today)
                }
                routine.id to Stat(
                    doneToday = done,
                    doneThisWeek = weekRuns.size,
                    weeklyMiles = weekRuns.sumOf { it.distanceMiles },
                    lastDate = dates.firstOrNull(),
                    lastTimestampMs = runSamplesForRoutine.firstOrNull()?.startedAtMs,
                    scheduledToday = scheduledToday
                )
            } else {
                val sessionsForRoutine = routineSessionsSorted.filter { it.routineId == routine.id }
                val dates = sessionsForRoutine.map {
                    Instant.ofEpochMilli(it.startedAt).atZone(zoneId).toLocalDate()
                }
                val done = dates.any { it == today }
                // Counts sessions, not days, so two sessions on the same day count as 2.
                val week = dates.count { !it.isBefore(weekStart) && !it.isAfter(today) }
                routine.id to Stat(
                    doneToday = done,
                    doneThisWeek = week,
                    weeklyMiles = 0.0,
                    lastDate = dates.firstOrNull(),
                    lastTimestampMs = sessionsForRoutine.firstOrNull()?.startedAt,
                    scheduledToday = scheduledToday
                )
            }
        }

        fun defaultRecommendation(): Pair<String?, String?> {
            val mustDo = sorted.firstOrNull { stats.getValue(it.routine.id).let { s -> s.scheduledToday && !s.doneToday } }
            if (mustDo != null) return mustDo.routine.id to "Scheduled today"

            // Most recent activity across all routines, which anchors the rotation.
            val lastCompleted = stats.entries
                .filter { it.value.lastTimestampMs != null }
                .maxByOrNull { it.value.lastTimestampMs!! }

            val lastIdx = lastCompleted?.let { lc -> sorted.indexOfFirst { it.routine.id == lc.key } } ?: -1

            // The rotation starts just after the last completed routine: with sorted [A, B, C] and
            // last B, it is [C, A, B].
            val rotation = if (lastIdx >= 0) {
                sorted.drop(lastIdx + 1) + sorted.take(lastIdx + 1)
            } else {
                sorted
            }

            val isoDow = today.dayOfWeek.value
            // ISO weekdays run from Monday=1 to Sunday=7, so this counts today through Sunday: on
            // Friday (5) it is 3.
            val daysRemainingBefore8 = 8 - isoDow

            val needsWeekCatchUp = rotation.firstOrNull { routineWithItems ->
                val stat = stats.getValue(routineWithItems.routine.id)
                val target = routineWithItems.routine.targetPerWeek
                val remaining = (target - stat.doneThisWeek).coerceAtLeast(0)
                if (stat.doneToday || target <= 0 || remaining <= 0) return@firstOrNull false

                // A higher weekly target allows a shorter gap before the routine is due again.
                val maxGap = when (target) {
                    1 -> 4
                    2 -> 3
                    3 -> 2
                    else -> 1
                }
                // A routine never done gets Long.MAX_VALUE, so the gap test always passes.
                val daysSinceLast = stat.lastDate?.let { d -> ChronoUnit.DAYS.between(d, today) } ?: Long.MAX_VALUE

                // With a target of 3, one session done and the last two days ago, the gap 2
                // reaches maxGap 2 and the routine qualifies. On a Saturday (2 days left), 2
                // sessions still owed also qualifies.
                daysSinceLast >= maxGap || remaining >= daysRemainingBefore8
            }

            if (needsWeekCatchUp != null) {
                val st = stats.getValue(needsWeekCatchUp.routine.id)
                // The split prefix appears only when a last completion exists and there is more
                // than one routine.
                val tag = if (lastIdx >= 0 && sorted.size > 1) {
                    "Next in split · ${st.doneThisWeek}/${needsWeekCatchUp.routine.targetPerWeek} this wk"
                } else {
                    "${st.doneThisWeek}/${needsWeekCatchUp.routine.targetPerWeek} this wk"
                }
                return needsWeekCatchUp.routine.id to tag
            }

            // Only routines with no weekly target are eligible here, so targeted routines that did
            // not trigger catch-up are passed over.
            val upFirst = rotation.firstOrNull { routineWithItems ->
                !stats.getValue(routineWithItems.routine.id).doneToday &&
                    routineWithItems.routine.targetPerWeek == 0
            }
            if (upFirst != null) {
                val tag = if (lastIdx >= 0) "Next in split" else "Up first"
                return upFirst.routine.id to tag
            }

            // Every routine is done today or satisfied for now, so no suggestion is made.
            return null to null
        }

        val (recommendedId, rationale) = defaultRecommendation()

        /**
         * Summaries keep the sorted order, and only the recommended routine carries the rationale
         * as its badge.
         */
        val summaries = sorted.map { routineWithItems ->
            val stat = stats.getValue(routineWithItems.routine.id)
            RoutineProgress(
                routineWithItems = routineWithItems,
                doneToday = stat.doneToday,
                doneThisWeek = stat.doneThisWeek,
                weeklyMiles = stat.weeklyMiles,
                lastDoneDate = stat.lastDate,
                scheduledToday = stat.scheduledToday,
                isRecommended = routineWithItems.routine.id == recommendedId,
                reasonBadge = if (routineWithItems.routine.id == recommendedId) rationale else null
            )
        }

        /**
         * At most one summary matches, because routine ids key the stats map.
         */
        val recommended = summaries.firstOrNull { it.isRecommended }
        return RoutineRecommendation(recommended, summaries)
    }
}
