/*
 * Connects the app's runs and strength workouts to Health Connect: it checks availability and
 * permissions, imports recent running sessions with their metrics and routes, and exports or
 * deletes workouts. Each public entry point first calls isAvailable and wraps its client work in
 * runCatching, so failures come back as null, false, an empty list or a default status instead of
 * exceptions. Import reads the session list once, then issues separate per-session reads over each
 * session's time range and merges them with RunMetricsEngine route summaries. Exports can first
 * call hasOverlappingExternalSession to skip writing when another app already logged a matching
 * session, and deletes target either a stored session id or the workout's time range.
 */
package com.exercise.setlog.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseRoute
import androidx.health.connect.client.records.ExerciseRouteResult
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import com.exercise.setlog.data.model.RoutePoint
import com.exercise.setlog.data.model.RunRecordEntity
import com.exercise.setlog.data.model.WorkoutSessionWithDetails
import com.exercise.setlog.domain.RunMetricsEngine
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlin.math.roundToInt

object HealthConnectManager {
    /**
     * The full permission set requested from the user, covering read and write for sessions,
     * distance, calories and elevation plus route access, but only read for heart rate. The two
     * route permissions are given as raw strings instead of through
     * getReadPermission/getWritePermission.
     */
    val requiredPermissions = setOf(
        HealthPermission.getReadPermission(ExerciseSessionRecord::class),
        HealthPermission.getWritePermission(ExerciseSessionRecord::class),
        "android.permission.health.READ_EXERCISE_ROUTES",
        "android.permission.health.WRITE_EXERCISE_ROUTE",
        HealthPermission.getReadPermission(DistanceRecord::class),
        HealthPermission.getWritePermission(DistanceRecord::class),
        HealthPermission.getReadPermission(HeartRateRecord::class),
        HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class),
        HealthPermission.getWritePermission(TotalCaloriesBurnedRecord::class),
        HealthPermission.getReadPermission(ElevationGainedRecord::class),
        HealthPermission.getWritePermission(ElevationGainedRecord::class)
    )

    /**
     * Any exception from the SDK status query yields false, so callers treat an error the same as
     * an unavailable provider; every other method here gates on this check.
     */
    fun isAvailable(context: Context): Boolean = runCatching {
        HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE
    }.getOrDefault(false)

    suspend fun getStatus(context: Context): HealthConnectStatus {
        // permissionsGranted checks only session read/write, distance read and heart-rate read. The
        // route, calorie and elevation permissions are not part of it.
        if (!isAvailable(context)) return HealthConnectStatus(available = false, permissionsGranted = false)
        // If querying granted permissions fails, the status still reports available = true but
        // permissionsGranted = false, instead of throwing.
        return runCatching {
            val client = HealthConnectClient.getOrCreate(context)
            val granted = client.permissionController.getGrantedPermissions()
            HealthConnectStatus(
                available = true,
                permissionsGranted = granted.containsAll(
                    setOf(
                        HealthPermission.getReadPermission(ExerciseSessionRecord::class),
                        HealthPermission.getWritePermission(ExerciseSessionRecord::class),
                        HealthPermission.getReadPermission(DistanceRecord::class),
                        HealthPermission.getReadPermission(HeartRateRecord::class)
                    )
                )
            )
        }.getOrDefault(HealthConnectStatus(available = true, permissionsGranted = false))
    }

    /**
     * Returns (average bpm, max bpm) across every sample of every heart-rate record in the window.
     * It returns null when the provider is unavailable, the window is empty or inverted, no
     * samples exist, or the read fails. Example: samples 120, 131, 140 give an average of 130.33,
     * rounded to 130, and a max of 140, so the result is (130, 140).
     */
    suspend fun readHeartRateForWindow(context: Context, startMs: Long, endMs: Long): Pair<Int, Int>? {
        if (!isAvailable(context) || endMs <= startMs) return null
        return runCatching {
            val client = HealthConnectClient.getOrCreate(context)
            val response = client.readRecords(
                ReadRecordsRequest(
                    recordType = HeartRateRecord::class,
                    timeRangeFilter = TimeRangeFilter.between(Instant.ofEpochMilli(startMs), Instant.ofEpochMilli(endMs))
                )
            )
            val samples = response.records.flatMap { it.samples }.map { it.beatsPerMinute.toInt() }
            if (samples.isEmpty()) null else samples.average().roundToInt() to samples.max()
        }.getOrNull()
    }

    /**
     * Looks back daysBack days from now and keeps only running and treadmill sessions. A failure
     * reading the session list returns an empty list. Each metric read inside a session has its
     * own runCatching, so a missing permission for one metric only leaves that metric at its
     * fallback.
     */
    suspend fun importRecentRuns(context: Context, daysBack: Long = 60L): List<ImportedHealthConnectRun> {
        if (!isAvailable(context)) return emptyList()
        return runCatching {
            val client = HealthConnectClient.getOrCreate(context)
            val end = Instant.now()
            val start = end.minus(daysBack, ChronoUnit.DAYS)
            val exerciseSessions = client.readRecords(
                ReadRecordsRequest(
                    recordType = ExerciseSessionRecord::class,
                    timeRangeFilter = TimeRangeFilter.between(start, end)
                )
            ).records.filter { session ->
                session.exerciseType == ExerciseSessionRecord.EXERCISE_TYPE_RUNNING ||
                    session.exerciseType == ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL
            }

            exerciseSessions.mapNotNull { session ->
                val startedAt = session.startTime.toEpochMilli()
                val finishedAt = session.endTime.toEpochMilli()
                // Sessions with zero or negative length are dropped from the result.
                if (finishedAt <= startedAt) return@mapNotNull null
                val timeFilter = TimeRangeFilter.between(session.startTime, session.endTime)

                // A missing aggregate or a failed read both become 0.0, which the distance choice
                // below treats as no usable Health Connect distance.
                val distanceFromHc = runCatching {
                    client.aggregate(
                        AggregateRequest(metrics = setOf(DistanceRecord.DISTANCE_TOTAL), timeRangeFilter = timeFilter)
                    )[DistanceRecord.DISTANCE_TOTAL]?.inMeters ?: 0.0
                }.getOrDefault(0.0)

                // Sums kilocalories across all calorie records in the session window and rounds
                // the total. A rounded total of 0 or less becomes null, as does a failed read; for
                // example 0.4 kcal rounds to 0 and so gives null.
                val caloriesFromHc = runCatching {
                    client.readRecords(ReadRecordsRequest(TotalCaloriesBurnedRecord::class, timeFilter))
                        .records.sumOf { it.energy.inKilocalories }.roundToInt().takeIf { it > 0 }
                }.getOrNull()

                val elevationFromHc = runCatching {
                    client.readRecords(ReadRecordsRequest(ElevationGainedRecord::class, timeFilter))
                        .records.sumOf { it.elevation.inMeters }
                }.getOrDefault(0.0)

                // Heart rate is read separately for the same window, and that call checks
                // availability again.
                val hr = readHeartRateForWindow(context, startedAt, finishedAt)

                var routePoints = emptyList<RoutePoint>()
                // Only a Data result contributes points; any other route result leaves the route
                // empty, and the session then counts as outdoor only if it was recorded as a
                // regular run.
                val routeResult = session.exerciseRouteResult
                if (routeResult is ExerciseRouteResult.Data) {
                    routePoints = routeResult.exerciseRoute.route.map { loc ->
                        RoutePoint(
                            lat = loc.latitude,
                            lon = loc.longitude,
                            altitudeMeters = loc.altitude?.inMeters,
                            timestampMs = loc.time.toEpochMilli()
                        )
                    }
                }

                // Outdoor when recorded as a regular run or when a usable route is attached
                val isOutdoor = session.exerciseType == ExerciseSessionRecord.EXERCISE_TYPE_RUNNING || routePoints.size >= 2
                // Whole elapsed seconds, truncated and never below 1, so the route summary and the
                // moving-duration fallback never see zero; a 1,500 ms session gives 1.
                val elapsed = ((finishedAt - startedAt) / 1_000L).toInt().coerceAtLeast(1)
                // A summary needs at least two route points; with fewer, distance, elevation loss,
                // moving time and splits fall back to Health Connect values or defaults.
                val summary = if (routePoints.size >= 2) {
                    RunMetricsEngine.computeFromRoute(routePoints, elapsed)
                } else null

                // Health Connect distance wins only above 20 meters; smaller totals fall through
                // to the route distance. Example: 15 m from Health Connect with a route summary of
                // 1.2 miles gives 1.2; 0 m and no route gives 0.0.
                val distanceMiles = when {
                    distanceFromHc > 20.0 -> (distanceFromHc / RunMetricsEngine.METERS_PER_MILE).round2()
                    summary != null && summary.distanceMiles > 0 -> summary.distanceMiles
                    else -> 0.0
                }

                // Route-derived gain is preferred when above 1 foot; otherwise Health Connect gain
                // above 0.5 m is converted to feet, and anything smaller counts as 0.
                val elevationFeet = when {
                    summary != null && summary.elevationGainFeet > 1.0 -> summary.elevationGainFeet
                    elevationFromHc > 0.5 -> elevationFromHc * RunMetricsEngine.FEET_PER_METER
                    else -> 0.0
                }

                // Elevation loss, moving time and splits come only from the route summary; without
                // a route, moving time is the full elapsed time and splits are encoded from an
                // empty list.
                ImportedHealthConnectRun(
                    healthConnectId = session.metadata.id,
                    isOutdoor = isOutdoor,
                    title = session.title?.takeIf { it.isNotBlank() } ?: if (isOutdoor) "Outdoor Run" else "Treadmill Run",
                    startedAt = startedAt,
                    finishedAt = finishedAt,
                    movingDurationSeconds = summary?.movingDurationSeconds ?: elapsed,
                    distanceMiles = distanceMiles,
                    elevationGainFeet = elevationFeet,
                    elevationLossFeet = summary?.elevationLossFeet ?: 0.0,
                    avgHeartRateBpm = hr?.first,
                    maxHeartRateBpm = hr?.second,
                    calories = caloriesFromHc,
                    routePoints = routePoints,
                    splitsJson = RunMetricsEngine.encodeSplits(summary?.splits.orEmpty())
                )
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Rounds to two decimals by scaling. Example: 3.10686 becomes 310.686, rounds to 311, and
     * gives 3.11.
     */
    private fun Double.round2(): Double = (this * 100.0).roundToInt() / 100.0

    // Looks for sessions from other apps within a 10-minute padded window that overlap
    // by at least 3 minutes or 30% of the shorter session.
    suspend fun hasOverlappingExternalSession(
        context: Context,
        startMs: Long,
        endMs: Long,
        exerciseTypes: Set<Int>
    ): Boolean {
        if (!isAvailable(context) || endMs <= startMs) return false
        return runCatching {
            val client = HealthConnectClient.getOrCreate(context)
            // Sessions are fetched from a window padded by 10 minutes on both sides, with the
            // start clamped at 0, so sessions starting or ending just outside the local range are
            // still read.
            val windowStart = Instant.ofEpochMilli((startMs - 10 * 60 * 1000L).coerceAtLeast(0L))
            val windowEnd = Instant.ofEpochMilli(endMs + 10 * 60 * 1000L)
            val sessions = client.readRecords(
                ReadRecordsRequest(
                    recordType = ExerciseSessionRecord::class,
                    timeRangeFilter = TimeRangeFilter.between(windowStart, windowEnd)
                )
            ).records
            // Both durations are floored at 1 ms so the ratio below never divides by zero.
            val localDurationMs = (endMs - startMs).coerceAtLeast(1L)
            // Records written by this app are excluded by comparing the data origin package with
            // the app's own package name.
            sessions.any { record ->
                record.metadata.dataOrigin.packageName != context.packageName &&
                    record.exerciseType in exerciseTypes &&
                    run {
                        val recordStart = record.startTime.toEpochMilli()
                        val recordEnd = record.endTime.toEpochMilli()
                        /**
                         * Overlap is measured against the unpadded local range; the padding only
                         * widens the read. Example: local 10:00 to 10:04 and another app's session
                         * 10:02:30 to 10:06 overlap by 90 s, under 3 minutes. The shorter session
                         * is 210 s, so the ratio is about 0.43, at least 0.3, and the result is
                         * true.
                         */
                        val overlapMs = (minOf(endMs, recordEnd) - maxOf(startMs, recordStart)).coerceAtLeast(0L)
                        val recordDurationMs = (recordEnd - recordStart).coerceAtLeast(1L)
                        val overlapRatio = overlapMs.toDouble() / minOf(localDurationMs, recordDurationMs)
                        overlapMs >= 3 * 60 * 1000L || overlapRatio >= 0.3
                    }
            }
        }.getOrDefault(false)
    }

    /**
     * Returns the inserted session's id. It returns null when the provider is unavailable, when an
     * overlapping external run causes a skip, or when any step fails.
     */
    suspend fun exportRun(context: Context, record: RunRecordEntity, skipIfExternalOverlap: Boolean = false): String? {
        if (!isAvailable(context)) return null
        return runCatching {
            val client = HealthConnectClient.getOrCreate(context)
            val startInstant = Instant.ofEpochMilli(record.startedAt)
            // End is finishedAt, pushed out to at least startedAt plus the moving duration with a
            // 1-second minimum. Example: startedAt 0, finishedAt 0 and moving 0 s give an end of
            // 1,000 ms, so the session always has positive length.
            val endInstant = Instant.ofEpochMilli(
                record.finishedAt.coerceAtLeast(record.startedAt + (record.movingDurationSeconds * 1000L).coerceAtLeast(1000L))
            )
            // The overlap check uses the adjusted end, not the raw finishedAt.
            if (skipIfExternalOverlap && hasOverlappingExternalSession(context, startInstant.toEpochMilli(), endInstant.toEpochMilli(), setOf(ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL))) return null
            // One offset, taken from the system zone at the start instant, is used for both start
            // and end.
            val zoneOffset = ZoneOffset.systemDefault().rules.getOffset(startInstant)
            val route = RunMetricsEngine.decodeRoute(record.routePointsJson)
            // A route is attached only to outdoor runs with at least two points. Point times are
            // clamped into the session interval (end exclusive), which Health Connect requires of
            // route locations.
            val exerciseRoute = if (record.isOutdoor && route.size >= 2) {
                // The coerceIn bounds stay ordered because the end is at least one second after
                // startedAt, so the end minus 1 ms is never below the start.
                ExerciseRoute(
                    route.map { point ->
                        ExerciseRoute.Location(
                            time = Instant.ofEpochMilli(point.timestampMs.coerceIn(record.startedAt, endInstant.toEpochMilli() - 1)),
                            latitude = point.lat,
                            longitude = point.lon,
                            altitude = point.altitudeMeters?.let { Length.meters(it) }
                        )
                    }
                )
            } else null

            val sessionRecord = ExerciseSessionRecord(
                startTime = startInstant,
                startZoneOffset = zoneOffset,
                endTime = endInstant,
                endZoneOffset = zoneOffset,
                exerciseType = if (record.isOutdoor) ExerciseSessionRecord.EXERCISE_TYPE_RUNNING else ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL,
                title = record.title.ifBlank { if (record.isOutdoor) "Outdoor Run" else "Treadmill Run" },
                notes = record.notes.takeIf { it.isNotBlank() },
                metadata = Metadata.unknownRecordingMethod(),
                exerciseRoute = exerciseRoute
            )

            // The session record goes first, followed by distance only when positive, elevation
            // only above 1 foot, and calories only when present and positive. All of them share
            // the session's time range.
            val extraRecords = buildList {
                add(sessionRecord)
                if (record.distanceMiles > 0.0) {
                    add(
                        DistanceRecord(
                            startTime = startInstant,
                            startZoneOffset = zoneOffset,
                            endTime = endInstant,
                            endZoneOffset = zoneOffset,
                            distance = Length.miles(record.distanceMiles),
                            metadata = Metadata.unknownRecordingMethod()
                        )
                    )
                }
                if (record.elevationGainFeet > 1.0) {
                    add(
                        ElevationGainedRecord(
                            startTime = startInstant,
                            startZoneOffset = zoneOffset,
                            endTime = endInstant,
                            endZoneOffset = zoneOffset,
                            elevation = Length.feet(record.elevationGainFeet),
                            metadata = Metadata.unknownRecordingMethod()
                        )
                    )
                }
                record.calories?.takeIf { it > 0 }?.let {
                    add(
                        TotalCaloriesBurnedRecord(
                            startTime = startInstant,
                            startZoneOffset = zoneOffset,
                            endTime = endInstant,
                            endZoneOffset = zoneOffset,
                            energy = Energy.kilocalories(it.toDouble()),
                            metadata = Metadata.unknownRecordingMethod()
                        )
                    )
                }
            }

            // All records are inserted in one call, and the first returned id is taken as the
            // session's id because the session was added to the list first.
            val ids = client.insertRecords(extraRecords)
            ids.recordIdsList.firstOrNull()
        }.getOrNull()
    }

    /**
     * Returns true once the client is obtained, even if individual deletions failed. It returns
     * false only when the provider is unavailable or an error escapes the per-deletion runCatching
     * blocks.
     */
    suspend fun deleteRun(context: Context, record: RunRecordEntity): Boolean {
        if (!isAvailable(context)) return false
        return runCatching {
            val client = HealthConnectClient.getOrCreate(context)
            val start = Instant.ofEpochMilli(record.startedAt)
            // End is recomputed exactly as in exportRun, so the filter covers the same interval
            // the export wrote.
            val end = Instant.ofEpochMilli(record.finishedAt.coerceAtLeast(record.startedAt + (record.movingDurationSeconds * 1000L).coerceAtLeast(1000L)))
            val filter = TimeRangeFilter.between(start, end)
            // Deletions are best-effort; individual failures are ignored
            record.healthConnectRecordId?.takeIf { it.isNotBlank() }?.let { id ->
                runCatching { client.deleteRecords(ExerciseSessionRecord::class, listOf(id), emptyList()) }
            } ?: runCatching { client.deleteRecords(ExerciseSessionRecord::class, filter) }
            // Distance, elevation and calorie records are removed by time range, because only the
            // session id is stored on the run.
            runCatching { client.deleteRecords(DistanceRecord::class, filter) }
            runCatching { client.deleteRecords(ElevationGainedRecord::class, filter) }
            runCatching { client.deleteRecords(TotalCaloriesBurnedRecord::class, filter) }
            true
        }.getOrDefault(false)
    }

    /**
     * Unlike exportRun, this skips on an external overlap by default. It returns false for an
     * unavailable provider, an unfinished session, a non-positive duration, a detected overlap, or
     * any failure.
     */
    suspend fun exportStrengthSession(context: Context, details: WorkoutSessionWithDetails, skipIfExternalOverlap: Boolean = true): Boolean {
        if (!isAvailable(context)) return false
        val finishedAt = details.session.finishedAt ?: return false
        if (finishedAt <= details.session.startedAt) return false
        return runCatching {
            // An overlap with another app's strength, weightlifting, calisthenics or other-workout
            // session cancels the export.
            if (skipIfExternalOverlap && hasOverlappingExternalSession(
                    context = context,
                    startMs = details.session.startedAt,
                    endMs = finishedAt,
                    exerciseTypes = setOf(
                        ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING,
                        ExerciseSessionRecord.EXERCISE_TYPE_WEIGHTLIFTING,
                        ExerciseSessionRecord.EXERCISE_TYPE_CALISTHENICS,
                        ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT,
                    )
                )) {
                // runCatching is inline, so this return leaves exportStrengthSession itself with
                // false.
                return false
            }
            val client = HealthConnectClient.getOrCreate(context)
            val startInstant = Instant.ofEpochMilli(details.session.startedAt)
            val endInstant = Instant.ofEpochMilli(finishedAt)
            val zoneOffset = ZoneOffset.systemDefault().rules.getOffset(startInstant)
            // Uses the routine name, or "Strength Workout" when it is blank. It appends " · " and
            // the location unless the location is blank, "Unassigned" or "Unknown"; for example
            // "Push Day" at "Home Gym" gives "Push Day · Home Gym".
            val title = buildString {
                if (details.session.routineNameSnapshot.isNotBlank()) append(details.session.routineNameSnapshot) else append("Strength Workout")
                if (details.session.locationNameSnapshot.isNotBlank() && details.session.locationNameSnapshot != "Unassigned" && details.session.locationNameSnapshot != "Unknown") {
                    append(" · ")
                    append(details.session.locationNameSnapshot)
                }
            }
            val record = ExerciseSessionRecord(
                startTime = startInstant,
                startZoneOffset = zoneOffset,
                endTime = endInstant,
                endZoneOffset = zoneOffset,
                exerciseType = ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING,
                title = title,
                notes = null,
                metadata = Metadata.unknownRecordingMethod()
            )
            // The returned id is discarded, so a later removal has to go through
            // deleteStrengthSession by time range.
            client.insertRecords(listOf(record))
            true
        }.getOrDefault(false)
    }

    /**
     * Deletes every exercise session this call can remove within the range, whatever its type; an
     * empty or inverted range returns false without calling the client.
     */
    suspend fun deleteStrengthSession(context: Context, startMs: Long, endMs: Long): Boolean {
        if (!isAvailable(context) || endMs <= startMs) return false
        return runCatching {
            val client = HealthConnectClient.getOrCreate(context)
            val start = Instant.ofEpochMilli(startMs)
            val end = Instant.ofEpochMilli(endMs)
            val filter = TimeRangeFilter.between(start, end)
            client.deleteRecords(ExerciseSessionRecord::class, filter)
            true
        }.getOrDefault(false)
    }
}
