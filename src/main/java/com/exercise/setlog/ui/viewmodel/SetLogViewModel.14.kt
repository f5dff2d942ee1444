package com.exercise.setlog.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.exercise.setlog.SetLogApp
import com.exercise.setlog.companion.DesktopCompanionService
import com.exercise.setlog.companion.DesktopCompanionState
import com.exercise.setlog.data.model.RunRecordEntity
import com.exercise.setlog.data.prefs.AppPreferences
import com.exercise.setlog.data.repository.WorkoutRepository
import com.exercise.setlog.domain.RunMetricsEngine
import com.exercise.setlog.health.HealthConnectManager
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.util.UUID
import kotlin.math.abs

class SetLogViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Requires the Application to be SetLogApp; any other type throws ClassCastException here.
     */
    private val app = application as SetLogApp

    private val repo: WorkoutRepository = (application as SetLogApp).repository

    private val prefs: AppPreferences = (application as SetLogApp).preferences

    // Imports the last 90 days of Health Connect runs; returns (added, updated).
    private suspend fun performHealthConnectRunImport(): Pair<Int, Int> {
        // Only ids the user dismissed are skipped; every other imported run is either merged into
        // an existing record or saved as a new one.
        val imported = HealthConnectManager.importRecentRuns(app, 90L)
        val dismissed = prefs.getDismissedHealthConnectIds()
        var added = 0
        var updated = 0
        // Read once before the loop, so runs saved during this import are not fuzzy-match
        // candidates.
        val allRuns = repo.getAllRunRecords()
        imported.forEach { run ->
            if (run.healthConnectId in dismissed) return@forEach
            // An exact Health Connect id match wins; time and distance matching is only the
            // fallback.
            val existing = repo.getRunRecordByHealthConnectId(run.healthConnectId)
                ?: allRuns.firstOrNull { candidate ->
                    // Only records not yet linked to Health Connect can be matched by time and distance.
                    val hasLinkedHcId = !candidate.healthConnectRecordId.isNullOrBlank()
                    if (hasLinkedHcId) return@firstOrNull false
                    // Intersection of the two time windows, clamped to zero when they don't
                    // overlap.
                    val overlapMs = (minOf(candidate.finishedAt, run.finishedAt) - maxOf(candidate.startedAt, run.startedAt))
                        .coerceAtLeast(0L)
                    // Each duration is floored at one minute so a zero-length record can't divide
                    // by zero. Example: 8:00–8:30 against 8:05–8:35 gives 25 min overlap / 30 min
                    // = 0.83.
                    val shorterDurationMs = minOf(
                        (candidate.finishedAt - candidate.startedAt).coerceAtLeast(60_000L),
                        (run.finishedAt - run.startedAt).coerceAtLeast(60_000L),
                    )
                    val overlapRatio = overlapMs.toDouble() / shorterDurationMs.toDouble()
                    val startsClose = abs(candidate.startedAt - run.startedAt) <= 10 * 60_000L
                    // A distance of zero or less on either side counts as unknown and does not
                    // block the match.
                    val distanceClose =
                        candidate.distanceMiles <= 0.0 ||
                            run.distanceMiles <= 0.0 ||
                            abs(candidate.distanceMiles - run.distanceMiles) <= 0.35
                    (overlapRatio >= 0.30 || startsClose) && distanceClose
                }
            // Stored route and splits are kept when present; splits of "[]" count as empty and are
            // replaced by the imported ones.
            val preserveRouteJson = existing
                ?.routePointsJson
                ?.takeIf { it.isNotBlank() }
                ?: RunMetricsEngine.encodeRoute(run.routePoints)
            val preserveSplitsJson = existing
                ?.splitsJson
                ?.takeIf { it.isNotBlank() && it != "[]" }
                ?: run.splitsJson
            // Existing non-empty fields win, except heart rate and calories, where imported values
            // take priority. The Health Connect id is always set, which links the record for later
            // imports.
            repo.saveRunRecord(
                RunRecordEntity(
                    id = existing?.id ?: UUID.randomUUID().toString(),
                    sessionId = existing?.sessionId,
                    setEntryId = existing?.setEntryId,
                    isOutdoor = existing?.isOutdoor ?: run.isOutdoor,
                    title = existing?.title?.takeIf { it.isNotBlank() } ?: run.title,
                    startedAt = existing?.startedAt ?: run.startedAt,
                    finishedAt = existing?.finishedAt ?: run.finishedAt,
                    movingDurationSeconds = existing?.movingDurationSeconds?.takeIf { it > 0 } ?: run.movingDurationSeconds,
                    distanceMiles = existing?.distanceMiles?.takeIf { it > 0.0 } ?: run.distanceMiles,
                    elevationGainFeet = existing?.elevationGainFeet?.takeIf { it > 0.0 } ?: run.elevationGainFeet,
                    elevationLossFeet = existing?.elevationLossFeet?.takeIf { it > 0.0 } ?: run.elevationLossFeet,
                    avgHeartRateBpm = run.avgHeartRateBpm ?: existing?.avgHeartRateBpm,
                    maxHeartRateBpm = run.maxHeartRateBpm ?: existing?.maxHeartRateBpm,
                    calories = run.calories ?: existing?.calories,
                    routePointsJson = preserveRouteJson,
                    splitsJson = preserveSplitsJson,
                    source = existing?.source?.takeIf { it.isNotBlank() } ?: "health_connect",
                    healthConnectRecordId = run.healthConnectId,
                    updatedAt = System.currentTimeMillis(),
                )
            )
            if (existing == null) added++ else updated++
        }
        return added to updated
    }

    /** Reads heart rate from Health Connect for the run's time window and attaches it to the run. */
    fun enrichRunWithHealthConnectHr(record: com.exercise.setlog.data.model.RunRecordEntity, onResult: (String) -> Unit) {
        viewModelScope.launch {
            val m = HealthConnectManager.readHeartRateForWindow(getApplication(), record.startedAt, record.finishedAt)
            // Null means Health Connect returned no heart rate for the window; the record is left
            // unchanged.
            if (m == null) {
                onResult("No Heart Rate data found in Health Connect for that time window.")
                return@launch
            }
            val (avg, max) = m
            repo.saveRunRecord(
                record.copy(
                    avgHeartRateBpm = avg,
                    maxHeartRateBpm = max,
                    updatedAt = System.currentTimeMillis(),
                )
            )
            onResult("Synced watch HR: $avg bpm avg (max $max)")
        }
    }

    /** Exports a run to Health Connect and stores the returned record id on it. */
    fun exportRunToHealthConnect(record: com.exercise.setlog.data.model.RunRecordEntity, onResult: (String) -> Unit) {
        viewModelScope.launch {
            val hcId = HealthConnectManager.exportRun(getApplication(), record)
            if (hcId == null) {
                onResult("Could not export — connect Health Connect in Data & Sync.")
            } else {
                repo.saveRunRecord(
                    record.copy(
                        healthConnectRecordId = hcId,
                        updatedAt = System.currentTimeMillis(),
                    )
                )
                onResult("Exported run to Health Connect")
            }
        }
    }

    private val companionState: StateFlow<DesktopCompanionState> = app.desktopCompanionState

    fun startDesktopCompanion() {
        // Skips a second start while the service reports it is running.
        if (companionState.value.isRunning) return
        DesktopCompanionService.start(app)
    }

    fun stopDesktopCompanion() {
        DesktopCompanionService.stop(app)
    }

}
