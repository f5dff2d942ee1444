package com.exercise.setlog.ui.viewmodel

import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.RoutineWithItems
import com.exercise.setlog.data.model.RunRecordEntity
import com.exercise.setlog.data.model.WorkoutSessionWithDetails
import com.exercise.setlog.domain.ActivityHeatmapEngine
import com.exercise.setlog.domain.MuscleGroup
import com.exercise.setlog.domain.RunMetricsEngine
import com.exercise.setlog.domain.WeeklyGoal
import com.exercise.setlog.domain.WeeklyGoalsEngine
import com.exercise.setlog.domain.WorkoutSummaryFormatter
import com.exercise.setlog.ui.components.MiniBodyMapBitmapCache
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Locale.US keeps the AM/PM markers in English, which the replace calls that shorten them depend
 * on.
 */
private val HOME_ROW_DATE_FMT = DateTimeFormatter.ofPattern("MMM d, h:mma", Locale.US)

/**
 * Builds derived home-feed data (per-session muscle heat, route extraction, sorting).
 */
internal fun buildHomeFeedSnapshot(
    sessions: List<WorkoutSessionWithDetails>,
    runs: List<RunRecordEntity>,
    routines: List<RoutineWithItems>,
    weeklyGoals: List<WeeklyGoal>,
    miniBodyMapPx: Int
): HomeFeedSnapshot {
    // The zone is read once so every row's label and dayLocal use the same zone.
    val zoneId = ZoneId.systemDefault()
    val routinesById = routines.associateBy { it.routine.id }
    // Only finished sessions become rows or feed the goal and heatmap engines.
    val finishedSessions = sessions.filter { it.session.finishedAt != null }
    // The filter ensures sessionId is non-null for the !! below.
    val runsBySession = runs.filter { it.sessionId != null }.groupBy { it.sessionId!! }
    // Runs without a session get rows of their own in the second loop.
    val unlinkedRuns = runs.filter { it.sessionId == null }
    // Goals get all runs, linked or not, unlike the row loops.
    val weeklyGoalProgress = WeeklyGoalsEngine.evaluate(weeklyGoals, finishedSessions, runs, routines)
    val goalStripChips = WeeklyGoalsEngine.buildStripChips(weeklyGoals, finishedSessions, runs, routines)
    val heatmapData = ActivityHeatmapEngine.build(
        sessions = finishedSessions,
        runs = runs,
        alignToWeekStart = true
    )
        // One row per finished session plus one per unlinked run.
        val rows = ArrayList<HomeFeedRowUiModel>(finishedSessions.size + unlinkedRuns.size)
        val bodyMapMuscleHeats = ArrayList<Map<MuscleGroup, Float>>(finishedSessions.size)

        for (details in finishedSessions) {
            val session = details.session
            val startedInstant = Instant.ofEpochMilli(session.startedAt)
            val zoned = startedInstant.atZone(zoneId)
            // Shortens the marker, e.g. "Mar 5, 7:30PM" becomes "Mar 5, 7:30p".
            val startedStr = zoned.format(HOME_ROW_DATE_FMT).replace("AM", "a").replace("PM", "p")
            val exercises = details.orderedExercises
            // A session with no exercises is neither run nor swim, so it shows a body map.
            val isRunWorkout = exercises.isNotEmpty() && exercises.all { it.exercise.type == ExerciseType.CARDIO }
            val isSwimWorkout = exercises.isNotEmpty() && exercises.all { WeeklyGoalsEngine.isSwimExercise(it) }
            // Only the first run linked to a session is used.
            val linkedRun = runsBySession[session.id]?.firstOrNull()

            // Whole minutes, rounded down, never below 1, e.g. 150,000 ms gives 2 and 20,000 ms
            // gives 1.
            val durationMinutes = session.finishedAt?.let {
                ((it - session.startedAt) / 60000).coerceAtLeast(1L)
            }

            val subtitle = if (isRunWorkout) {
                val distanceMiles = exercises.sumOf { ex -> ex.sets.sumOf { it.distanceMiles ?: 0.0 } }
                val durationSeconds = exercises.sumOf { ex -> ex.sets.sumOf { it.durationSeconds ?: 0 } }
                val parts = mutableListOf<String>()
                // Time summed from the sets takes priority, and wall-clock minutes are the
                // fallback.
                if (durationSeconds > 0) {
                    parts.add(RunMetricsEngine.formatDuration(durationSeconds))
                } else if (durationMinutes != null) {
                    parts.add("${durationMinutes}m")
                }
                // Distances of 0.01 mi or less are left out of the subtitle.
                if (distanceMiles > 0.01) {
                    parts.add(String.format(java.util.Locale.US, "%.2f mi", distanceMiles))
                }
                // Pace is shown only when both distance and time are present.
                if (distanceMiles > 0.01 && durationSeconds > 0) {
                    parts.add(RunMetricsEngine.formatPace(distanceMiles, durationSeconds))
                }
                parts.joinToString(" · ")
            } else {
                val volume = WorkoutSummaryFormatter.totalVolumeLbs(details)
                val reps = WorkoutSummaryFormatter.totalReps(details)
                val parts = mutableListOf<String>()
                if (durationMinutes != null) {
                    parts.add("${durationMinutes}m")
                }
                if (volume > 0) {
                    parts.add(WorkoutSummaryFormatter.formatCompactVolume(volume))
                } else if (reps > 0) {
                    parts.add(if (reps == 1) "1 rep" else "$reps reps")
                }
                parts.joinToString(" · ")
            }

            // Swim is checked first, so a session that qualifies as both shows as a swim.
            val thumbnailKind = when {
                isSwimWorkout -> HomeFeedThumbnailKind.SWIM
                isRunWorkout -> HomeFeedThumbnailKind.RUN
                else -> HomeFeedThumbnailKind.BODY_MAP
            }

            // Only body-map rows add heat maps, which are prewarmed as a batch after the loops.
            val muscleHeatMap = if (thumbnailKind == HomeFeedThumbnailKind.BODY_MAP) {
                WorkoutSummaryFormatter.computeMuscleHeat(details).also {
                    bodyMapMuscleHeats.add(it)
                }
            } else {
                emptyMap()
            }

            // A run-kind row with no linked run gets an empty route.
            val routePreview = if (thumbnailKind == HomeFeedThumbnailKind.RUN && linkedRun != null) {
                RoutePreviewCoords(
                    RunMetricsEngine.extractThumbnailRouteCached(
                        linkedRun.id,
                        linkedRun.routePointsJson
                    )
                )
            } else {
                RoutePreviewCoords.EMPTY
            }

            rows.add(
                HomeFeedRowUiModel(
                    id = "session_${session.id}",
                    feedKind = when (thumbnailKind) {
                        HomeFeedThumbnailKind.BODY_MAP -> "workout"
                        HomeFeedThumbnailKind.RUN -> "run"
                        HomeFeedThumbnailKind.SWIM -> "swim"
                    },
                    startedAt = session.startedAt,
                    dayLocal = zoned.toLocalDate(),
                    title = WorkoutSummaryFormatter.inferWorkoutTitle(details),
                    subtitle = subtitle,
                    category = session.locationNameSnapshot.takeIf { it.isNotBlank() } ?: "Other",
                    startedAtLabel = startedStr,
                    thumbnailKind = thumbnailKind,
                    muscleHeatMapNorm = muscleHeatMap,
                    previewRouteCoords = routePreview,
                    sessionId = if (isRunWorkout && linkedRun != null) null else session.id,
                    runId = if (isRunWorkout && linkedRun != null) linkedRun.id else null,
                    details = details
                )
            )
        }

        for (run in unlinkedRuns) {
            val startedInstant = Instant.ofEpochMilli(run.startedAt)
            val zoned = startedInstant.atZone(zoneId)
            val startedStr = zoned.format(HOME_ROW_DATE_FMT).replace("AM", "a").replace("PM", "p")

            val subtitleParts = mutableListOf<String>()
            if (run.movingDurationSeconds > 0) {
                subtitleParts.add(RunMetricsEngine.formatDuration(run.movingDurationSeconds))
            }
            if (run.distanceMiles > 0.01) {
                subtitleParts.add(String.format(java.util.Locale.US, "%.2f mi", run.distanceMiles))
            }
            // Average heart rate is shown only when pace can't be computed.
            if (run.distanceMiles > 0.01 && run.movingDurationSeconds > 0) {
                subtitleParts.add(RunMetricsEngine.formatPace(run.distanceMiles, run.movingDurationSeconds))
            } else if (run.avgHeartRateBpm != null) {
                subtitleParts.add("${run.avgHeartRateBpm} bpm")
            }
            val subtitle = subtitleParts.joinToString(" · ")

            rows.add(
                HomeFeedRowUiModel(
                    id = "run_${run.id}",
                    feedKind = "run",
                    startedAt = run.startedAt,
                    dayLocal = zoned.toLocalDate(),
                    title = run.title.ifBlank { if (run.isOutdoor) "Outdoor Run" else "Treadmill Run" },
                    subtitle = subtitle,
                    category = if (run.isOutdoor) "Outdoor" else "Treadmill",
                    startedAtLabel = startedStr,
                    thumbnailKind = HomeFeedThumbnailKind.RUN,
                    previewRouteCoords = RoutePreviewCoords(
                        RunMetricsEngine.extractThumbnailRouteCached(
                            run.id,
                            run.routePointsJson
                        )
                    ),
                    runId = run.id,
                    runEntity = run
                )
            )
        }

        // Newest first, mixing session and run rows; the sort is stable, so on equal start times
        // session rows stay ahead of runs.
        rows.sortByDescending { it.startedAt }
        if (bodyMapMuscleHeats.isNotEmpty()) {
            // A prewarm failure is discarded so the snapshot is still returned.
            runCatching { MiniBodyMapBitmapCache.prewarm(bodyMapMuscleHeats, miniBodyMapPx) }
        }
        return HomeFeedSnapshot(
            rows = rows,
            activityHeatmapData = heatmapData,
            weeklyGoalProgress = weeklyGoalProgress,
            goalStripChips = goalStripChips,
            routinesById = routinesById
        )
}
