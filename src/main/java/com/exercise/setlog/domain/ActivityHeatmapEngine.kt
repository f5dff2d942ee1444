/*
 * Turns finished workout sessions and run records into a grid of day cells, seven per week row
 * starting Monday, plus month labels and counts of active days. build first folds every run record
 * and then every finished session into a per-date DayAccumulator, so that sessions can check which
 * runs a record already counted. buildCell then turns each accumulator into an ActivityDayCell
 * with a kind, intensity levels and a summary text from formatSummaryLabel. buildMonthLabels reads
 * the finished grid to place month names above week columns. Records and sessions dated after
 * today are dropped before they reach a bucket.
 */
package com.exercise.setlog.domain

import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.RunRecordEntity
import com.exercise.setlog.data.model.SessionExerciseWithDetails
import com.exercise.setlog.data.model.WorkoutSessionWithDetails
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Builds a weekly activity heatmap from completed sessions, run records, and swim workouts,
 * without counting a run twice when a session already has a matching run record.
 */
object ActivityHeatmapEngine {

    /**
     * A fixed US locale keeps weekday and month names in English whatever the device locale,
     * giving text such as an abbreviated weekday, a comma, an abbreviated month and the day
     * number.
     */
    private val shortDateFormatter = DateTimeFormatter.ofPattern("EEE, MMM d", Locale.US)

    /**
     * Returns weekCount weeks ending with the week that contains today. With expandToHistory the
     * grid can reach back toward the earliest bucket, capped by maxWeeks. today and zoneId are
     * parameters, so the date math can be pinned.
     */
    fun build(
        sessions: List<WorkoutSessionWithDetails>,
        runRecords: List<RunRecordEntity>,
        weekCount: Int = 18,
        expandToHistory: Boolean = false,
        maxWeeks: Int = 104,
        today: LocalDate = LocalDate.now(),
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): ActivityHeatmapData {
        // A zero or negative weekCount still yields one week, so the grid is never empty.
        val baseWeeks = weekCount.coerceAtLeast(1)
        // Weeks start on Monday; when today is a Monday it is its own week start.
        val currentWeekStart = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        // A session whose id appears here already had its run counted from the record, so its run
        // sets are skipped below to avoid counting the run twice.
        val sessionIdsWithRunRecords = runRecords.mapNotNull { it.sessionId }.toSet()

        // Holds one accumulator per calendar date in zoneId, created lazily by bucket.
        val dayBuckets = linkedMapOf<LocalDate, DayAccumulator>()

        fun bucket(date: LocalDate): DayAccumulator =
            dayBuckets.getOrPut(date) { DayAccumulator() }

        // An exercise counts as a run only when it is cardio and its name contains "run" in any
        // case. Other cardio falls into the lift branch below and adds lift sets.
        fun isRunExercise(ex: SessionExerciseWithDetails): Boolean =
            ex.exercise.type == ExerciseType.CARDIO && ex.exercise.name.contains("run", ignoreCase = true)

        // Run records are counted first; sessions that already have one don't add their run sets again.
        runRecords.forEach { record ->
            val date = Instant.ofEpochMilli(record.startedAt).atZone(zoneId).toLocalDate()
            if (date.isAfter(today)) return@forEach
            val b = bucket(date)
            b.hasRun = true
            // Each record counts as one session toward the duration intensity in buildCell.
            b.sessionCount++
            b.runMiles += record.distanceMiles.coerceAtLeast(0.0)
            // Negative distances and durations are clamped to zero, so bad data cannot lower the
            // day's totals.
            b.runDurationSeconds += record.movingDurationSeconds.coerceAtLeast(0)
            // Moving time is rounded to the nearest minute and kept at least 1, so 150 s gives 3
            // and 20 s gives 1. Without moving time the wall-clock span is used, and with neither
            // the record counts as 15 minutes.
            val minutes = when {
                record.movingDurationSeconds > 0 -> (record.movingDurationSeconds / 60.0)
                    .roundToInt()
                    .coerceAtLeast(1)
                // Integer division truncates, so a 150,000 ms span gives 2 minutes.
                record.finishedAt > record.startedAt -> (
                    (record.finishedAt - record.startedAt) / 60_000L
                    ).toInt().coerceAtLeast(1)
                else -> 15
            }
            b.totalMinutes += minutes
            // The longest run of the day becomes primary, and on equal distance the later or equal
            // start wins. Because primaryRunMiles starts at -1.0, the first record wins even at
            // zero miles.
            if (record.distanceMiles > b.primaryRunMiles ||
                record.distanceMiles == b.primaryRunMiles &&
                record.startedAt >= b.primaryRunStartedAt
            ) {
                b.primaryRunId = record.id
                b.primaryRunTitle = record.title.ifBlank { "Run" }
                b.primaryRunMiles = record.distanceMiles
                b.primaryRunStartedAt = record.startedAt
            }
        }

        // Unfinished sessions are skipped entirely, routine ids included.
        sessions.filter { it.session.finishedAt != null }.forEach { details ->
            val date = Instant.ofEpochMilli(details.session.startedAt).atZone(zoneId).toLocalDate()
            if (date.isAfter(today)) return@forEach
            val b = bucket(date)
            val exercises = details.orderedExercises
            val currentSessionHasRunLog = details.session.id in sessionIdsWithRunRecords
            // An empty session is neither a pure run nor a pure swim, so it lands in the else
            // branch as a lift day with zero sets.
            val pureRunSession = exercises.isNotEmpty() && exercises.all { isRunExercise(it) }
            val pureSwimSession = exercises.isNotEmpty() && exercises.all { WeeklyGoalsEngine.isSwimExercise(it) }
            // Wall-clock length in whole minutes, at least 1, used when the sets carry no
            // duration.
            val durationMinutes = details.session.finishedAt?.let {
                ((it - details.session.startedAt) / 60_000L).toInt().coerceAtLeast(1)
            } ?: 1

            // Routine ids are collected for every finished session, whatever branch it takes
            // below.
            details.session.routineId?.let { b.routineIds.add(it) }

            when {
                pureRunSession -> {
                    // A pure run session that has a matching record adds nothing here, not even to
                    // the session count. It may still leave an empty bucket that buildCell shows
                    // as NONE.
                    if (!currentSessionHasRunLog) {
                        b.hasRun = true
                        b.sessionCount++
                        val cardioSets = exercises.flatMap { it.sets }
                        val seconds = cardioSets.sumOf { (it.durationSeconds ?: 0).coerceAtLeast(0) }
                        val miles = cardioSets.sumOf { (it.distanceMiles ?: 0.0).coerceAtLeast(0.0) }
                        b.runMiles += miles
                        b.runDurationSeconds += seconds
                        // Set durations take priority over wall-clock time: sets of 600 s and 930
                        // s make 1530 s, which is 25.5 minutes and rounds to 26.
                        b.totalMinutes += if (seconds > 0) (seconds / 60.0).roundToInt().coerceAtLeast(1) else durationMinutes
                        // The latest-started pure run session becomes the fallback link, used when
                        // the day has no lift or swim session to point at.
                        if (details.session.startedAt >= b.fallbackRunSessionStartedAt) {
                            b.fallbackRunSessionId = details.session.id
                            b.fallbackRunSessionStartedAt = details.session.startedAt
                        }
                    }
                }
                // A pure swim day does not set hasLift, but the session becomes the linked session
                // if none is set yet. primaryLiftSets stays -1, so any later mixed session
                // replaces it.
                pureSwimSession -> {
                    b.hasSwim = true
                    b.sessionCount++
                    val swimSets = exercises.flatMap { it.sets }
                    val swimSeconds = swimSets.sumOf { (it.durationSeconds ?: 0).coerceAtLeast(0) }
                    b.totalMinutes += if (swimSeconds > 0) (swimSeconds / 60.0).roundToInt().coerceAtLeast(1) else durationMinutes
                    if (b.primaryLiftSessionId == null) {
                        b.primaryLiftSessionId = details.session.id
                        b.primaryLiftTitle = WorkoutSummaryFormatter.inferWorkoutTitle(details)
                    }
                }
                else -> {
                    // Mixed sessions mark the day as lift even when the non-run, non-swim
                    // exercises hold zero sets.
                    val runExercises = exercises.filter { isRunExercise(it) }
                    val swimExercises = exercises.filter { WeeklyGoalsEngine.isSwimExercise(it) }
                    val liftExercises = exercises.filter {
                        !isRunExercise(it) && !WeeklyGoalsEngine.isSwimExercise(it)
                    }
                    val liftSets = liftExercises.sumOf { it.sets.size }
                    b.hasLift = true
                    b.liftSets += liftSets
                    // Swim exercises flag the day only when at least one has a set; their time is
                    // not added separately.
                    if (swimExercises.any { it.sets.isNotEmpty() }) {
                        b.hasSwim = true
                    }
                    b.sessionCount++
                    b.totalMinutes += durationMinutes
                    // The session with the most lift sets becomes primary, and ties go to the
                    // later start.
                    if (liftSets > b.primaryLiftSets ||
                        liftSets == b.primaryLiftSets &&
                        details.session.startedAt >= b.primaryLiftStartedAt
                    ) {
                        b.primaryLiftSessionId = details.session.id
                        b.primaryLiftTitle = WorkoutSummaryFormatter.inferWorkoutTitle(details)
                        b.primaryLiftSets = liftSets
                        b.primaryLiftStartedAt = details.session.startedAt
                    }
                    // The run part of a mixed session adds distance and time but not sessionCount
                    // or minutes, which the session as a whole has already added.
                    if (runExercises.isNotEmpty() && !currentSessionHasRunLog) {
                        b.hasRun = true
                        val cardioSets = runExercises.flatMap { it.sets }
                        b.runMiles += cardioSets.sumOf { (it.distanceMiles ?: 0.0).coerceAtLeast(0.0) }
                        b.runDurationSeconds += cardioSets.sumOf { (it.durationSeconds ?: 0).coerceAtLeast(0) }
                    }
                }
            }
        }

        // Example: if the earliest bucket's Monday is 20 weeks before the current week start,
        // weeksBack is 20 and 22 weeks are shown. With the default 18 base weeks, expansion only
        // takes effect beyond 16 weeks back, and it is limited to maxWeeks, or to baseWeeks if
        // that is larger.
        val weekCountFinal = if (expandToHistory && dayBuckets.isNotEmpty()) {
            val earliest = dayBuckets.keys.min()
                .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            val weeksBack = ChronoUnit.WEEKS.between(earliest, currentWeekStart).toInt().coerceAtLeast(0)
            (weeksBack + 2).coerceIn(baseWeeks, maxWeeks.coerceAtLeast(baseWeeks))
        } else {
            baseWeeks
        }

        // Rows run oldest first; the last row is the current week, whose days after today become
        // future cells.
        val firstWeekStart = currentWeekStart.minusWeeks((weekCountFinal - 1).toLong())
        val weeks = (0 until weekCountFinal).map { weekOffset ->
            (0 until 7).map { dayOffset ->
                val date = firstWeekStart.plusWeeks(weekOffset.toLong()).plusDays(dayOffset.toLong())
                buildCell(date, dayBuckets[date], isFuture = date.isAfter(today), isToday = date == today)
            }
        }

        val monthLabels = buildMonthLabels(weeks)
        // Only dates with a lift, run or swim flag count as active; flagless buckets are left out.
        val activeDates = dayBuckets.entries
            .filter { (date, b) -> !date.isAfter(today) && (b.hasLift || b.hasRun || b.hasSwim) }
            .map { it.key }
        val thisWeekActiveDays = activeDates.count { !it.isBefore(currentWeekStart) && !it.isAfter(today) }
        // A 30-day window that includes today, so it starts 29 days earlier.
        val last30Start = today.minusDays(29)
        val last30ActiveDays = activeDates.count { !it.isBefore(last30Start) && !it.isAfter(today) }

        return ActivityHeatmapData(
            weeks = weeks,
            monthLabels = monthLabels,
            activeDaysThisWeek = thisWeekActiveDays,
            activeDaysLast30d = last30ActiveDays,
        )
    }

    private fun buildCell(
        date: LocalDate,
        bucket: DayAccumulator?,
        isFuture: Boolean,
        isToday: Boolean,
    ): ActivityDayCell {
        // Future dates, missing buckets and buckets with no activity flag all become a blank NONE
        // cell with zero totals.
        if (isFuture || bucket == null || (!bucket.hasLift && !bucket.hasRun && !bucket.hasSwim)) {
            return ActivityDayCell(
                date = date,
                kind = DayActivityKind.NONE,
                liftIntensity = 0,
                liftSets = 0,
                runMiles = 0.0,
                summaryLabel = "",
                primarySessionId = null,
                primaryRunId = null,
                isFuture = isFuture,
                isToday = isToday,
                totalMinutes = 0,
                sessionCount = 0,
                durationIntensity = 0,
                hasLift = false,
                hasRun = false,
                hasSwim = false,
                routineIds = emptySet(),
            )
        }

        // Swim has no kind of its own: a swim-only day shows as LIFT, and swim plus run without
        // lift shows as RUN.
        val kind = when {
            bucket.hasLift && bucket.hasRun -> DayActivityKind.BOTH
            bucket.hasLift -> DayActivityKind.LIFT
            bucket.hasRun -> DayActivityKind.RUN
            else -> DayActivityKind.LIFT
        }

        // 0 when there is no lifting or no sets, 1 for 1 to 7 sets, 2 for 8 or more.
        val intensity = if (bucket.hasLift) {
            when {
                bucket.liftSets >= 8 -> 2
                bucket.liftSets >= 1 -> 1
                else -> 0
            }
        } else {
            0
        }

        // Session quality: substantial = long or multi-workout day.
        val sessionIntensity = when {
            // For example, one 35-minute session gives 2, while two sessions of any length give 3.
            bucket.totalMinutes >= 50 || bucket.sessionCount >= 2 -> 3
            bucket.totalMinutes >= 20 -> 2
            else -> 1
        }

        val summaryLabel = formatSummaryLabel(date, kind, bucket)
        return ActivityDayCell(
            date = date,
            kind = kind,
            liftIntensity = intensity,
            liftSets = bucket.liftSets,
            runMiles = bucket.runMiles,
            summaryLabel = summaryLabel,
            primarySessionId = bucket.primaryLiftSessionId ?: bucket.fallbackRunSessionId,
            primaryRunId = bucket.primaryRunId,
            isFuture = false,
            isToday = isToday,
            sessionCount = bucket.sessionCount,
            totalMinutes = bucket.totalMinutes,
            durationIntensity = sessionIntensity,
            hasLift = bucket.hasLift,
            hasRun = bucket.hasRun,
            hasSwim = bucket.hasSwim,
            routineIds = bucket.routineIds.toSet(),
        )
    }

    private fun formatSummaryLabel(date: LocalDate, kind: DayActivityKind, bucket: DayAccumulator): String {
        val dateLabel = date.format(shortDateFormatter)
        // Null when there are no sets, so no "0 sets" text appears; one set uses the singular.
        val setsLabel = bucket.liftSets.takeIf { it != 0 }?.let { sets ->
            if (sets == 1) "1 set" else "$sets sets"
        }
        return when (kind) {
            DayActivityKind.NONE -> ""
            // Joined with middle dots: the date, then the title if it is not blank, then the set
            // count.
            DayActivityKind.LIFT -> buildList {
                add(dateLabel)
                bucket.primaryLiftTitle?.takeIf { it.isNotBlank() }?.let(::add)
                setsLabel?.let(::add)
            }.joinToString(" · ")
            DayActivityKind.RUN -> buildList {
                add(dateLabel)
                // Distances of 0.01 mi or less are hidden; larger ones show two decimals here and
                // one decimal in BOTH.
                if (bucket.runMiles > 0.01) {
                    add(String.format(Locale.US, "%.2f mi", bucket.runMiles))
                }
                if (bucket.runDurationSeconds > 0) {
                    add(RunMetricsEngine.formatDuration(bucket.runDurationSeconds))
                }
                // A size of 1 means only the date was added, so the title keeps the label from
                // being just a date.
                if (size == 1) {
                    add(bucket.primaryRunTitle ?: "Run")
                }
            }.joinToString(" · ")
            DayActivityKind.BOTH -> buildList {
                add(dateLabel)
                // The set count comes first, then the lift title, then "Workout".
                add(setsLabel ?: bucket.primaryLiftTitle ?: "Workout")
                if (bucket.runMiles > 0.01) {
                    add(String.format(Locale.US, "%.1f mi", bucket.runMiles))
                } else if (bucket.runDurationSeconds > 0) {
                    add(RunMetricsEngine.formatDuration(bucket.runDurationSeconds))
                } else {
                    add("Run")
                }
            }.joinToString(" · ")
        }
    }

    /**
     * Returns pairs of week index and short month name. Week 0 always gets a label, either for the
     * month whose first day falls in it or for the month of its Monday. A label is dropped when
     * the previous week already has one, so a grid that starts near the end of a month can skip
     * the next month's name.
     */
    private fun buildMonthLabels(weeks: List<List<ActivityDayCell>>): List<Pair<Int, String>> {
        if (weeks.isEmpty()) return emptyList()
        val labels = mutableListOf<Pair<Int, String>>()
        var lastWeekIndexWithLabel: Int? = null
        weeks.forEachIndexed { index, week ->
            val monthStart = week.firstOrNull { !it.isFuture && it.date.dayOfMonth == 1 }
            val month = when {
                index == 0 -> monthStart?.date?.month ?: week.first().date.month
                else -> monthStart?.date?.month
            }
            if (month != null && (lastWeekIndexWithLabel == null || index - lastWeekIndexWithLabel!! > 1)) {
                labels += index to month.getDisplayName(TextStyle.SHORT, Locale.US)
                lastWeekIndexWithLabel = index
            }
        }
        return labels
    }

    /**
     * Mutable per-day totals that build fills in and buildCell reads. The -1 and Long.MIN_VALUE
     * starting values let the first candidate win each primary comparison.
     */
    private class DayAccumulator {
        var hasLift = false
        var hasRun = false
        var hasSwim = false
        var liftSets = 0
        var runMiles = 0.0
        var runDurationSeconds = 0
        var totalMinutes = 0
        var sessionCount = 0
        var primaryLiftSets = -1
        var primaryLiftSessionId: String? = null
        var primaryLiftTitle: String? = null
        var primaryLiftStartedAt: Long = Long.MIN_VALUE
        var primaryRunMiles = -1.0
        var primaryRunId: String? = null
        var primaryRunTitle: String? = null
        var primaryRunStartedAt: Long = Long.MIN_VALUE
        var fallbackRunSessionId: String? = null
        var fallbackRunSessionStartedAt: Long = Long.MIN_VALUE
        /**
         * Copied with toSet when the cell is built.
         */
        val routineIds = mutableSetOf<String>()
    }
}
