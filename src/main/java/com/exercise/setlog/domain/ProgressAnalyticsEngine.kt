/*
 * Turns finished workout sessions and recorded runs into chart points, headline values and change
 * labels for progress screens. buildExerciseProgress reduces each matching session exercise to one
 * ExerciseProgressPoint, then filters by date window and gym, picks headline values per exercise
 * type and asks computeDelta to compare the oldest and newest points. buildLiftingProgress filters
 * whole sessions, tallies sets, minutes and muscle counts, then calls buildExerciseProgress once
 * per exercise on the already filtered sessions to build its rows. buildRunningProgress filters
 * runs, buckets them into Monday-start weeks and adds pace records through addFastestForDistance.
 * Every date is derived from epoch millis with the passed zoneId, and today is a parameter so
 * callers can pin the current day.
 */
package com.exercise.setlog.domain

import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.RunRecordEntity
import com.exercise.setlog.data.model.WorkoutSessionWithDetails
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Builds progress summaries from finished workout sessions and recorded runs:
 * per-exercise points and bests, lifting overviews and running trends.
 */
object ProgressAnalyticsEngine {

    /**
     * Locale.US keeps month abbreviations the same on every device, so dates read like "Mar 5"
     * regardless of system language.
     */
    private val shortDateFmt = DateTimeFormatter.ofPattern("MMM d", Locale.US)
    /**
     * The three labels are in PRIMARY, SECONDARY, VOLUME order and must stay aligned with the
     * branches of metricValue; for ASSISTED, "Min Assist" is shown over topWeightLbs, which holds
     * the lowest assist weight for that type.
     */
    fun metricLabelsFor(type: ExerciseType): Triple<String, String, String> = when (type) {
        ExerciseType.WEIGHTED -> Triple("Top Weight", "Est. 1RM", "Volume")
        ExerciseType.ASSISTED -> Triple("Min Assist", "Max Reps", "Sets")
        ExerciseType.BODYWEIGHT -> Triple("Max Reps", "Total Reps", "Sets")
        ExerciseType.CARDIO -> Triple("Distance", "Duration", "Sets")
    }
    /**
     * Cardio values are summed over the point's sets with missing values as zero, and duration is
     * converted to minutes: sets of 1800 s and 600 s give 40.0; for every type except WEIGHTED,
     * VOLUME is just the number of sets.
     */
    fun metricValue(point: ExerciseProgressPoint, type: ExerciseType, metric: ExerciseChartMetric): Double = when (type) {
        ExerciseType.WEIGHTED -> when (metric) {
            ExerciseChartMetric.PRIMARY -> point.topWeightLbs
            ExerciseChartMetric.SECONDARY -> point.bestE1rmLbs
            ExerciseChartMetric.VOLUME -> point.sessionVolumeLbs
        }
        ExerciseType.ASSISTED -> when (metric) {
            ExerciseChartMetric.PRIMARY -> point.topWeightLbs
            ExerciseChartMetric.SECONDARY -> point.maxReps.toDouble()
            ExerciseChartMetric.VOLUME -> point.sets.size.toDouble()
        }
        ExerciseType.BODYWEIGHT -> when (metric) {
            ExerciseChartMetric.PRIMARY -> point.maxReps.toDouble()
            ExerciseChartMetric.SECONDARY -> point.totalReps.toDouble()
            ExerciseChartMetric.VOLUME -> point.sets.size.toDouble()
        }
        ExerciseType.CARDIO -> when (metric) {
            ExerciseChartMetric.PRIMARY -> point.sets.sumOf { it.distanceMiles ?: 0.0 }
            ExerciseChartMetric.SECONDARY -> point.sets.sumOf { it.durationSeconds?.toDouble()?.div(60.0) ?: 0.0 }
            ExerciseChartMetric.VOLUME -> point.sets.size.toDouble()
        }
    }

    /**
     * Points are collected from all finished sessions before the window and gym filters run, so
     * availableGyms lists every gym where this exercise was logged, even gyms outside the chosen
     * range.
     */
    fun buildExerciseProgress(exercise: ExerciseEntity, sessions: List<WorkoutSessionWithDetails>, range: ProgressRange = ProgressRange.ALL, gymFilter: String? = null, today: LocalDate = LocalDate.now(), zoneId: ZoneId = ZoneId.systemDefault()): ExerciseProgressSummary {
        // Sessions without finishedAt are still in progress and are left out of every figure.
        val finished = sessions.filter { it.session.finishedAt != null }
        val points = mutableListOf<ExerciseProgressPoint>()
        val gymNames = mutableSetOf<String>()

        finished.forEach { details ->
            val gym = details.session.locationNameSnapshot.ifBlank { "Unknown" }
            // The date comes from startedAt, so a session that runs past midnight counts on the
            // day it began.
            val date = Instant.ofEpochMilli(details.session.startedAt).atZone(zoneId).toLocalDate()
            // The same exercise can appear more than once in one session; each occurrence with
            // sets becomes its own point, while occurrences with no sets add neither a point nor a
            // gym name.
            details.orderedExercises.filter { it.exercise.id == exercise.id && it.orderedSets.isNotEmpty() }.forEach { sessExDetails ->
                gymNames.add(gym)
                val sets = sessExDetails.orderedSets
                var topWeight = 0.0
                var bestE1rm = 0.0
                var volume = 0.0
                var maxReps = 0
                var totalReps = 0
                
                // For assisted exercises the best set is the one with the least assistance.
                var lowestAssistWeight = Double.MAX_VALUE
                // These two describe the single best set of the occurrence and feed the headline
                // value and the rows built in buildLiftingProgress.
                var bestSetWeight = 0.0
                var bestSetReps = 0

                sets.forEach { s ->
                    val w = s.effectiveWeightLbs ?: s.rawWeightLbs ?: 0.0
                    // Missing reps count as zero, so such a set never raises maxReps or totalReps
                    // and never adds e1RM or volume.
                    val r = s.reps ?: 0
                    if (r > maxReps) maxReps = r
                    totalReps += r

                    // For assisted exercises a lower weight is better, so the search runs downward
                    // from Double.MAX_VALUE, and the first set with a non-negative weight always
                    // replaces it.
                    if (exercise.type == ExerciseType.ASSISTED) {
                        // Negative weights never count as an assist value; equal weights within
                        // 0.01 keep the higher reps: sets (40, 8), (30, 6), (30, 9) end with
                        // lowest 30 and bestSetReps 9.
                        if (w >= 0 && w < lowestAssistWeight) {
                            lowestAssistWeight = w
                            bestSetWeight = lowestAssistWeight
                            bestSetReps = r
                        } else if (kotlin.math.abs(w - lowestAssistWeight) < 0.01 && r > bestSetReps) {
                            bestSetReps = r
                        }
                    } else {
                        // Heavier wins, and at an equal weight the set with more reps wins: (135,
                        // 5) then (135, 8) gives topWeight 135 with bestSetReps 8; a zero-weight
                        // set can still raise bestSetReps because topWeight starts at 0.
                        if (w > topWeight || (kotlin.math.abs(w - topWeight) < 0.01 && r > bestSetReps)) {
                            topWeight = w
                            bestSetWeight = topWeight
                            bestSetReps = r
                        }
                        // Only sets with positive weight and reps add e1RM and volume; Epley gives
                        // 200 lb × 6 = 200 × (1 + 6 / 30) = 240.
                        if (w > 0 && r > 0) {
                            val e1rm = w * (1.0 + r / 30.0)
                            if (e1rm > bestE1rm) bestE1rm = e1rm
                            volume += w * r
                        }
                    }
                }
                // For assisted exercises topWeight ends up holding the lowest assist weight, or 0
                // when no set had a non-negative weight.
                if (exercise.type == ExerciseType.ASSISTED) {
                    topWeight = if (lowestAssistWeight < Double.MAX_VALUE) lowestAssistWeight else 0.0
                }
                
                points.add(
                    ExerciseProgressPoint(
                        sessionId = details.session.id,
                        date = date,
                        startedAt = details.session.startedAt,
                        gym = gym,
                        machineName = sessExDetails.sessionExercise.machineName,
                        sets = sets,
                        topWeightLbs = topWeight,
                        bestSetWeightLbs = bestSetWeight,
                        bestSetReps = bestSetReps,
                        bestE1rmLbs = bestE1rm,
                        sessionVolumeLbs = volume,
                        maxReps = maxReps,
                        totalReps = totalReps,
                        note = sessExDetails.sessionExercise.sessionNote
                    )
                )
            }
        }

        // A null day count means all history; the start day itself is kept, so with 30 days a
        // point dated exactly 30 days before today stays and one 31 days back is dropped.
        val days = range.days?.toLong()
        val start = if (days != null) today.minusDays(days) else null
        // Gym names match case-insensitively, and sorting by startedAt makes the first and last
        // points the oldest and newest, which computeDelta and the row builder rely on.
        val filtered = points
            .filter { !(start != null && it.date.isBefore(start)) }
            .filter { gymFilter.isNullOrBlank() || it.gym.equals(gymFilter, ignoreCase = true) }
            .sortedBy { it.startedAt }
        val totalSets = filtered.sumOf { it.sets.size }

        // These feed the summary crosswise: primaryValue and primaryDetail become the best-set
        // label and subtitle, while primaryLabel becomes the secondary KPI title next to the
        // secondary value and detail.
        val primaryLabel: String
        val primaryValue: String
        val primaryDetail: String
        val secondaryValue: String
        val secondaryDetail: String

        when (exercise.type) {
            ExerciseType.WEIGHTED -> {
                // The best session is chosen by best-set weight, then by reps at that weight.
                val bestSession = filtered.maxWithOrNull(
                    compareBy<ExerciseProgressPoint> { it.bestSetWeightLbs }.thenBy { it.bestSetReps }
                )
                val bestE1rm = filtered.maxByOrNull { it.bestE1rmLbs }

                primaryLabel = "Est. 1RM"
                // A best-set weight of 0 means no weighted set was logged in the window, so dashes
                // are shown instead of "0 lb".
                if (bestSession != null && bestSession.bestSetWeightLbs > 0.0) {
                    primaryValue = "${AutoPopulateEngine.fmtNum(bestSession.bestSetWeightLbs)} lb × ${bestSession.bestSetReps}"
                    primaryDetail = "${bestSession.date.format(shortDateFmt)} · ${bestSession.gym}"
                } else {
                    primaryValue = "—"
                    primaryDetail = "No logged sets"
                }
                // The e1RM is rounded to whole pounds for display; "Epley" is the placeholder
                // subtitle whenever there is no e1RM to show.
                secondaryValue = if (bestE1rm != null && bestE1rm.bestE1rmLbs > 0.0) "${bestE1rm.bestE1rmLbs.roundToInt()} lb" else "—"
                secondaryDetail = if (bestE1rm != null && bestE1rm.bestE1rmLbs > 0.0) bestE1rm.date.format(shortDateFmt) else "Epley"
            }
            ExerciseType.ASSISTED -> {
                // Taking the minimum with reps compared in descending order picks the lowest
                // assist weight and, among equal weights, the session with the most reps.
                val bestSession = filtered.minWithOrNull(
                    compareBy<ExerciseProgressPoint> { it.topWeightLbs }.thenByDescending { it.bestSetReps }
                )
                val bestReps = filtered.maxByOrNull { it.maxReps }

                primaryLabel = "Best Reps"
                // The assist weight is shown with a leading minus sign to mark it as help taken
                // away from bodyweight.
                primaryValue = if (bestSession != null) {
                    "-${AutoPopulateEngine.fmtNum(bestSession.topWeightLbs)} lb × ${bestSession.bestSetReps}"
                } else {
                    "—"
                }
                primaryDetail = if (bestSession != null) {
                    "${bestSession.date.format(shortDateFmt)} · ${bestSession.gym}"
                } else {
                    "No logged sets"
                }
                // A maxReps of 0 is treated as no data, giving a dash; the non-weighted branches
                // reuse "Epley" as their placeholder subtitle.
                secondaryValue = if (bestReps != null && bestReps.maxReps > 0) {
                    "${bestReps.maxReps} reps"
                } else {
                    "—"
                }
                secondaryDetail = if (bestReps != null && bestReps.maxReps > 0) {
                    bestReps.date.format(shortDateFmt)
                } else {
                    "Epley"
                }
            }
            ExerciseType.BODYWEIGHT -> {
                // Bodyweight headlines use the session with the highest single-set reps and,
                // separately, the one with the most total reps, which may be different sessions.
                val bestSession = filtered.maxByOrNull { it.maxReps }
                val bestTotal = filtered.maxByOrNull { it.totalReps }

                primaryLabel = "Best Session"
                primaryValue = if (bestSession != null && bestSession.maxReps > 0) {
                    "BW × ${bestSession.maxReps}"
                } else {
                    "—"
                }
                primaryDetail = if (bestSession != null && bestSession.maxReps > 0) {
                    "${bestSession.date.format(shortDateFmt)} · ${bestSession.gym}"
                } else {
                    "No logged sets"
                }
                secondaryValue = if (bestTotal != null && bestTotal.totalReps > 0) {
                    "${bestTotal.totalReps} reps"
                } else {
                    "—"
                }
                secondaryDetail = if (bestTotal != null && bestTotal.totalReps > 0) {
                    bestTotal.date.format(shortDateFmt)
                } else {
                    "Epley"
                }
            }
            ExerciseType.CARDIO -> {
                // The best point is the one with the largest summed distance over its sets, while
                // the total adds up every set in the window.
                val bestDistance = filtered.maxByOrNull { it.sets.sumOf { s -> s.distanceMiles ?: 0.0 } }
                val totalDistance = filtered.sumOf { it.sets.sumOf { s -> s.distanceMiles ?: 0.0 } }

                primaryLabel = "Total Dist"
                // The single best distance uses two decimals and the window total uses one, so
                // 3.456 mi appears as "3.46 mi".
                primaryValue = if (bestDistance != null) {
                    val best = bestDistance.sets.sumOf { s -> s.distanceMiles ?: 0.0 }
                    "%.2f mi".format(Locale.US, best)
                } else {
                    "—"
                }
                primaryDetail = if (bestDistance != null) {
                    bestDistance.date.format(shortDateFmt)
                } else {
                    "No logged sets"
                }
                secondaryValue = if (totalDistance > 0.0) {
                    "%.1f mi".format(Locale.US, totalDistance)
                } else {
                    "—"
                }
                secondaryDetail = if (totalDistance > 0.0) "in window" else "Epley"
            }
        }

        // The change label compares only the oldest and newest points left after filtering.
        val (delta, isPositive) = computeDelta(exercise.type, filtered)
        return ExerciseProgressSummary(
            exercise = exercise,
            points = filtered,
            availableGyms = gymNames.sorted(),
            bestSetLabel = primaryValue,
            bestSetSubtitle = primaryDetail,
            secondaryKpiTitle = primaryLabel,
            secondaryKpiValue = secondaryValue,
            secondaryKpiSubtitle = secondaryDetail,
            totalSessions = filtered.size,
            totalSets = totalSets,
            deltaLabel = delta,
            isPositiveDelta = isPositive
        )
    }

    /**
     * Unlike the per-exercise view, the default window is 90 days; a session counts only if it has
     * at least one non-cardio exercise with sets.
     */
    fun buildLiftingProgress(sessions: List<WorkoutSessionWithDetails>, exercises: List<ExerciseEntity>, range: ProgressRange = ProgressRange.DAYS_90, gymFilter: String? = null, today: LocalDate = LocalDate.now(), zoneId: ZoneId = ZoneId.systemDefault()): LiftingProgressSummary {
        val finished = sessions.filter { it.session.finishedAt != null }
        // Gym names come from every finished session before any filter, sorted alphabetically.
        val gymNames = finished.mapTo(sortedSetOf()) { it.session.locationNameSnapshot.ifBlank { "Unknown" } }
        val days = range.days?.toLong()
        val start = if (days != null) today.minusDays(days) else null
        val filtered = finished.filter { d ->
            val date = Instant.ofEpochMilli(d.session.startedAt).atZone(zoneId).toLocalDate()
            val inWindow = !(start != null && date.isBefore(start))
            val gym = d.session.locationNameSnapshot.ifBlank { "Unknown" }
            val gymOk = gymFilter.isNullOrBlank() || gym.equals(gymFilter, ignoreCase = true)
            inWindow && gymOk && d.orderedExercises.any { it.exercise.type != ExerciseType.CARDIO && it.orderedSets.isNotEmpty() }
        }
        val totalSessions = filtered.size
        val muscleMap = mutableMapOf<MuscleGroup, Double>()
        var totalSets = 0
        var totalMinutes = 0
        var minuteSamples = 0
        filtered.forEach { d ->
            d.session.finishedAt?.let { finishedAt ->
                val m = ((finishedAt - d.session.startedAt).coerceAtLeast(0) / 60_000L).toInt()
                if (m in 5..300) {
                    totalMinutes += m
                    minuteSamples++
                }
            }
            d.orderedExercises.forEach { e ->
                if (e.exercise.type == ExerciseType.CARDIO) return@forEach
                val count = e.orderedSets.size
                if (count == 0) return@forEach
                totalSets += count
                // Each set counts fully for primary muscles and half for secondary muscles not
                // already primary: 4 sets add 4 to each primary and 2 to each secondary.
                val (primary, secondary) = FormGuideCatalog.getMusclesForExercise(e.exercise.name)
                primary.forEach { muscleMap[it] = (muscleMap[it] ?: 0.0) + count }
                secondary.forEach { if (it !in primary) muscleMap[it] = (muscleMap[it] ?: 0.0) + (count * 0.5) }
            }
        }

        // This is a span in days that the next step divides by 7: the range length if set,
        // otherwise days from the earliest kept session through today with a floor of 7.
        val weeks = when {
            days != null -> days.toDouble()
            filtered.size >= 2 -> {
                val first = filtered.minOf { Instant.ofEpochMilli(it.session.startedAt).atZone(zoneId).toLocalDate() }
                max(7L, ChronoUnit.DAYS.between(first, today) + 1L).toDouble()
            }
            else -> 7.0
        }
        // Sets per week rounded to one decimal, dividing by at least one week: 120 sets over 90
        // days gives 120 / (90 / 7) ≈ 9.33, stored as 9.3.
        val weeklySets = ((totalSets / max(1.0, weeks / 7.0)) * 10).roundToInt() / 10.0
        val avgMinutes = if (minuteSamples > 0) (totalMinutes.toDouble() / minuteSamples).roundToInt() else 0
        // Rounding happens before dropping zeros, so a muscle with a single secondary set (0.5)
        // rounds to 1 and is kept.
        val muscleSets = muscleMap.mapValues { it.value.roundToInt() }.filterValues { it > 0 }

        // The passed exercise list is preferred for each id, falling back to the entity embedded
        // in a session.
        val byId = exercises.associateBy { it.id }
        val allExercises = filtered.flatMap { it.orderedExercises }
        val exerciseIds = allExercises
            .filter { it.exercise.type != ExerciseType.CARDIO && it.orderedSets.isNotEmpty() }
            .map { it.exercise.id }
            .distinct()
        // Each non-cardio exercise with sets becomes one row; rows are ordered by session count,
        // then by most recent use, both descending.
        val rows = exerciseIds.mapNotNull { id ->
            val exercise = byId[id] ?: allExercises.firstOrNull { it.exercise.id == id }?.exercise ?: return@mapNotNull null
            // ALL and no gym are passed because the window and gym filters were already applied to
            // filtered.
            val summary = buildExerciseProgress(exercise, filtered, ProgressRange.ALL, null, today, zoneId)
            if (summary.points.isEmpty()) return@mapNotNull null
            // Points are sorted by startedAt, so last() is the most recent session.
            val latest = summary.points.last()
            val lastLabel = when (exercise.type) {
                ExerciseType.WEIGHTED -> "${AutoPopulateEngine.fmtNum(latest.bestSetWeightLbs)} lb × ${latest.bestSetReps}"
                ExerciseType.ASSISTED -> "-${AutoPopulateEngine.fmtNum(latest.topWeightLbs)} lb × ${latest.bestSetReps}"
                ExerciseType.BODYWEIGHT -> "BW × ${latest.maxReps}"
                ExerciseType.CARDIO -> summary.bestSetLabel
            }
            // The sparkline uses the newest 12 points; assisted values are negated so that less
            // assistance plots higher.
            val spark = summary.points.takeLast(12).map {
                when (exercise.type) {
                    ExerciseType.WEIGHTED -> (if (it.bestE1rmLbs > 0) it.bestE1rmLbs else it.topWeightLbs).toFloat()
                    ExerciseType.ASSISTED -> (-it.topWeightLbs).toFloat()
                    ExerciseType.BODYWEIGHT -> it.maxReps.toFloat()
                    ExerciseType.CARDIO -> it.sets.sumOf { s -> s.distanceMiles ?: 0.0 }.toFloat()
                }
            }
            LiftProgressRow(
                exercise = exercise,
                sessionCount = summary.totalSessions,
                lastUsedAt = latest.startedAt,
                latestLabel = lastLabel,
                bestLabel = summary.bestSetLabel,
                deltaLabel = summary.deltaLabel,
                deltaNumeric = computeNumericDelta(exercise.type, summary.points),
                isPositiveDelta = summary.isPositiveDelta,
                sparklineValues = spark,
                primaryMuscles = FormGuideCatalog.getMusclesForExercise(exercise.name).let { it.first.ifEmpty { it.second } }
            )
        }.sortedWith(compareByDescending<LiftProgressRow> { it.sessionCount }.thenByDescending { it.lastUsedAt })

        // Gym names come out of the sorted set in alphabetical order.
        return LiftingProgressSummary(totalSessions, totalSets, weeklySets, avgMinutes, gymNames.toList(), muscleSets, rows)
    }

    /**
     * Runs are filtered, totalled, bucketed by week, turned into trend points and scanned for
     * records, all in the same start order.
     */
    fun buildRunningProgress(runs: List<RunRecordEntity>, range: ProgressRange = ProgressRange.DAYS_90, today: LocalDate = LocalDate.now(), zoneId: ZoneId = ZoneId.systemDefault()): RunningProgressSummary {
        val days = range.days?.toLong()
        val start = if (days != null) today.minusDays(days) else null
        val filtered = runs.filter { r ->
            val d = Instant.ofEpochMilli(r.startedAt).atZone(zoneId).toLocalDate()
            // Runs of 0.05 mi or less, or without moving time, are dropped, which also keeps every
            // later pace division away from zero distance.
            !(start != null && d.isBefore(start)) && r.distanceMiles > 0.05 && r.movingDurationSeconds > 0
        }.sortedBy { it.startedAt }

        val totalDistance = filtered.sumOf { it.distanceMiles }
        val totalDuration = filtered.sumOf { it.movingDurationSeconds }
        // Average pace is total moving seconds over total miles: 1800 s over 3 mi is 600 s per
        // mile.
        val avgPace = if (totalDistance > 0.05) (totalDuration / totalDistance).roundToInt() else null
        // Heart rates outside 40 to 230 bpm are ignored for the average; no usable value gives
        // null.
        val hrs = filtered.mapNotNull { it.avgHeartRateBpm }.filter { it in 40..230 }
        val avgHr = if (hrs.isNotEmpty()) hrs.average().roundToInt() else null
        val totalElevation = filtered.sumOf { it.elevationGainFeet }
        // Runs are grouped under the Monday that begins their week, matching the bucket keys
        // walked below.
        val byWeek = filtered.groupBy { Instant.ofEpochMilli(it.startedAt).atZone(zoneId).toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)) }
        val thisWeek = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        // The first bucket is the window start's Monday, else the earliest run's week, else seven
        // weeks before this week, giving eight empty buckets when there are no runs.
        val firstWeek = start?.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            ?: byWeek.keys.minOrNull()
            ?: thisWeek.minusWeeks(7)
        val weekly = mutableListOf<WeeklyMileageBucket>()
        // The chart is capped at 26 weeks: a longer span starts 25 weeks before the current week;
        // weeks without runs still get a zero bucket.
        var cursor = if (ChronoUnit.WEEKS.between(firstWeek, thisWeek) > 25) thisWeek.minusWeeks(25) else firstWeek
        while (!cursor.isAfter(thisWeek)) {
            val week = byWeek[cursor].orEmpty()
            val distance = week.sumOf { it.distanceMiles }
            val duration = week.sumOf { it.movingDurationSeconds }
            // A week's pace is null when its distance is 0.05 mi or less, so empty weeks show no
            // pace rather than dividing by zero.
            weekly.add(WeeklyMileageBucket(cursor, distance, week.size, if (distance > 0.05) (duration / distance).roundToInt() else null))
            cursor = cursor.plusWeeks(1)
        }

        // Each run's pace is its moving seconds per mile, rounded to whole seconds; a blank title
        // falls back by indoor or outdoor.
        val trendPoints = filtered.map { r ->
            RunTrendPoint(
                runId = r.id,
                date = Instant.ofEpochMilli(r.startedAt).atZone(zoneId).toLocalDate(),
                startedAt = r.startedAt,
                title = r.title.ifBlank { if (r.isOutdoor) "Outdoor Run" else "Treadmill Run" },
                distanceMiles = r.distanceMiles,
                movingDurationSeconds = r.movingDurationSeconds,
                paceSecondsPerMile = (r.movingDurationSeconds / r.distanceMiles).roundToInt(),
                avgHeartRateBpm = r.avgHeartRateBpm,
                isOutdoor = r.isOutdoor
            )
        }

        val records = mutableListOf<RunPrRecord>()
        // Records are added in the order 1 mi, 5K, 10K, longest, with any tier lacking a
        // qualifying run left out; the thresholds sit slightly below the named distances (5 km is
        // about 3.11 mi, 10 km about 6.21 mi) so runs logged a little short still qualify.
        addFastestForDistance(filtered, zoneId, records, "Fastest 1+ mi", 0.95)
        addFastestForDistance(filtered, zoneId, records, "Fastest 5K+", 3.05)
        addFastestForDistance(filtered, zoneId, records, "Fastest 10K+", 6.15)
        // The longest run shows its distance with its moving time and date.
        filtered.maxByOrNull { it.distanceMiles }?.let { r ->
            val d = Instant.ofEpochMilli(r.startedAt).atZone(zoneId).toLocalDate()
            records.add(RunPrRecord("Longest Run", "%.2f mi".format(Locale.US, r.distanceMiles), "${RunMetricsEngine.formatDuration(r.movingDurationSeconds)} · ${d.format(shortDateFmt)}", r.id))
        }

        return RunningProgressSummary(filtered.size, totalDistance, avgPace, avgHr, totalElevation, weekly, trendPoints, records)
    }

    /**
     * The record is the lowest average pace among runs of at least minDistance, not the best split
     * inside a run; 545 seconds per mile is written as "9:05 /mi".
     */
    private fun addFastestForDistance(runs: List<RunRecordEntity>, zoneId: ZoneId, records: MutableList<RunPrRecord>, label: String, minDistance: Double) {
        val candidate = runs.filter { it.distanceMiles >= minDistance }.minByOrNull { it.movingDurationSeconds / it.distanceMiles } ?: return
        val pace = (candidate.movingDurationSeconds / candidate.distanceMiles).roundToInt()
        val date = Instant.ofEpochMilli(candidate.startedAt).atZone(zoneId).toLocalDate()
        records.add(RunPrRecord(label, "${pace / 60}:${"%02d".format(Locale.US, pace % 60)} /mi", "%.2f mi · ${date.format(shortDateFmt)}".format(Locale.US, candidate.distanceMiles), candidate.id))
    }

    /**
     * With fewer than two points, or a change that rounds to zero, no label is returned and the
     * change counts as positive.
     */
    private fun computeDelta(type: ExerciseType, points: List<ExerciseProgressPoint>): Pair<String?, Boolean> {
        if (points.size < 2) return null to true
        val first = points.first()
        val last = points.last()
        return when (type) {
            ExerciseType.WEIGHTED -> {
                // Estimated 1RM is compared when present, otherwise top weight; 225 to 240.4
                // rounds to "+15 lb".
                val a = if (first.bestE1rmLbs > 0) first.bestE1rmLbs else first.topWeightLbs
                val b = if (last.bestE1rmLbs > 0) last.bestE1rmLbs else last.topWeightLbs
                val delta = (b - a).roundToInt()
                if (delta == 0) null to true else "${if (delta > 0) "+" else ""}$delta lb" to (delta >= 0)
            }
            ExerciseType.ASSISTED -> {
                val a = first.topWeightLbs
                val b = last.topWeightLbs
                // Less assistance is progress: going from 40 to 30 lb gives delta 10, shown as
                // "-10 lb assist" and marked positive.
                val delta = (a - b).roundToInt()
                if (delta == 0) null to true else "${if (delta > 0) "-" else "+"}${abs(delta)} lb assist" to (delta >= 0)
            }
            ExerciseType.BODYWEIGHT -> {
                // Bodyweight compares only the highest single-set reps of the oldest and newest
                // points.
                val delta = last.maxReps - first.maxReps
                if (delta == 0) null to true else "${if (delta > 0) "+" else ""}$delta reps" to (delta >= 0)
            }
            ExerciseType.CARDIO -> null to true
        }
    }

    /**
     * Uses the same comparisons as computeDelta without rounding, so a 0.4 lb change is 0.4 here
     * even though its label is null there; cardio and single points give 0.0.
     */
    private fun computeNumericDelta(type: ExerciseType, points: List<ExerciseProgressPoint>): Double {
        if (points.size < 2) return 0.0
        val first = points.first()
        val last = points.last()
        return when (type) {
            ExerciseType.WEIGHTED -> {
                val a = if (first.bestE1rmLbs > 0) first.bestE1rmLbs else first.topWeightLbs
                val b = if (last.bestE1rmLbs > 0) last.bestE1rmLbs else last.topWeightLbs
                b - a
            }
            ExerciseType.ASSISTED -> first.topWeightLbs - last.topWeightLbs
            ExerciseType.BODYWEIGHT -> (last.maxReps - first.maxReps).toDouble()
            ExerciseType.CARDIO -> 0.0
        }
    }
}
