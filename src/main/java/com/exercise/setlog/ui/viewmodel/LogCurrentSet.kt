/*
 * Turns the active exercise input into one stored set and then runs the side effects in a fixed
 * order. It anchors the session start, persists the set, and for "Run" cardio builds a run record
 * with optional heart rate and a Health Connect id. It then publishes the undo target, refreshes
 * the notification, and starts or skips the rest timer. One flag, computed before the write,
 * decides both the stored rest target and whether the timer starts.
 */
package com.exercise.setlog.ui.viewmodel

import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.RunRecordEntity
import com.exercise.setlog.data.model.WorkoutSessionEntity
import com.exercise.setlog.health.HealthConnectManager
import com.exercise.setlog.timer.RestTimerService
import com.exercise.setlog.timer.RestTimerSnapshot
import com.exercise.setlog.timer.TimerPhase

/**
 * Body of [SetLogViewModel.logCurrentSet]. Logs the set, optionally starts the rest timer,
 * writes a treadmill run record + Health Connect export for "Run" cardio, sets [_lastLoggedSetForUndo] for the undo row,
 * and clears [_selectedSessionExerciseId] when [finishExerciseAfter] is true.
 */
internal suspend fun logCurrentSet(
    cur: ActiveExerciseInput,
    startedAtMs: Long?,
    endedAtMs: Long,
    model: SetLogViewModel,
    currentSession: WorkoutSessionEntity,
    startRestAfter: Boolean,
    finishExerciseAfter: Boolean,
    timer: RestTimerSnapshot,
) {
            // Keeps only the fields that fit the type: weighted and assisted sets keep weight and
            // reps, bodyweight sets keep reps only, and cardio sets keep distance and duration
            // only; for example 2.5 minutes becomes 150 seconds, and toInt truncates any fraction.
            val (weightLbs, reps, distanceMiles, durationSeconds) = when (cur.exercise.type) {
                ExerciseType.WEIGHTED, ExerciseType.ASSISTED -> SetLogViewModel.Quad(cur.rawWeightLbs, cur.reps, null, null)
                ExerciseType.BODYWEIGHT -> SetLogViewModel.Quad(null, cur.reps, null, null)
                ExerciseType.CARDIO -> SetLogViewModel.Quad(
                    null,
                    null,
                    cur.distanceMiles,
                    cur.durationMinutes?.times(60.0)?.toInt()
                )
            }
            val workDurationSec = durationSeconds ?: 0
            // With no recorded start, the start is back-dated by the duration, so an end of
            // 1,000,000 ms with 150 s gives 850,000 ms; with no duration it equals the end.
            val effectiveStartMs = startedAtMs ?: if (workDurationSec > 0) endedAtMs - workDurationSec * 1000L else endedAtMs
            // Anchoring uses the derived start, but the stored set keeps the raw startedAtMs,
            // which may be null.
            model.anchorSessionStartIfFirstWork(currentSession, effectiveStartMs)
            // Finishing the exercise always suppresses rest, even when rest was requested.
            val shouldStartRest = startRestAfter && !finishExerciseAfter && cur.shouldStartRestOnLog
            val logged = model.repo.logSet(
                sessionId = currentSession.id,
                sessionExerciseId = cur.sessionExerciseId,
                rawWeightLbs = weightLbs,
                reps = reps,
                distanceMiles = distanceMiles,
                durationSeconds = durationSeconds,
                restTargetSeconds = if (shouldStartRest) cur.restSeconds else null,
                startedAt = startedAtMs,
                completedAt = endedAtMs
            )
            // The name match ignores case, so a cardio exercise named "run" also qualifies.
            if (cur.exercise.type == ExerciseType.CARDIO && cur.exercise.name.equals("Run", ignoreCase = true)) {
                val distanceMilesForRun = distanceMiles ?: 0.0
                // No run record is written when both distance and duration are zero or missing.
                if (distanceMilesForRun > 0.0 || workDurationSec > 0) {
                    // When there is a duration, this ignores startedAtMs and back-dates from the
                    // end, unlike effectiveStartMs above.
                    val runStartMs = if (workDurationSec > 0) endedAtMs - workDurationSec * 1000L else (startedAtMs ?: endedAtMs)
                    // Heart rate is read only when the cached status already grants permission;
                    // the pair's first and second become the average and maximum.
                    val hrPair = if (!model._healthConnectStatus.value.permissionsGranted) {
                        null
                    } else {
                        HealthConnectManager.readHeartRateForWindow(
                            model.app,
                            runStartMs,
                            endedAtMs
                        )
                    }
                    // A blank location snapshot gives a title such as "Run · Treadmill".
                    val locLabel = currentSession.locationNameSnapshot.ifBlank { "Treadmill" }
                    var runRecord = RunRecordEntity(
                        sessionId = currentSession.id,
                        setEntryId = logged.id,
                        isOutdoor = false,
                        title = "${cur.exercise.name} · $locLabel",
                        startedAt = runStartMs,
                        finishedAt = endedAtMs,
                        movingDurationSeconds = workDurationSec,
                        distanceMiles = distanceMilesForRun,
                        avgHeartRateBpm = hrPair?.first,
                        maxHeartRateBpm = hrPair?.second,
                        source = "setlog_treadmill",
                        updatedAt = endedAtMs
                    )
                    // Export when permissions are granted; if the cached status says no, the live status is checked.
                    val hc = model._healthConnectStatus.value
                    val canWriteHc = hc.permissionsGranted || HealthConnectManager.getStatus(model.app).permissionsGranted
                    if (canWriteHc) {
                        val hcId = HealthConnectManager.exportRun(model.app, runRecord)
                        // A null export id leaves the record without a Health Connect id, and it
                        // is still saved below.
                        if (hcId != null) runRecord = runRecord.copy(healthConnectRecordId = hcId)
                    }
                    model.repo.saveRunRecord(runRecord)
                }
            }
            // Set only after any run record is saved, so undo targets the set that was just
            // written.
            model._lastLoggedSetForUndo.value = logged
            model.syncNotificationTemplate()
            if (shouldStartRest) {
                RestTimerService.startRest(
                    model.app,
                    sessionId = currentSession.id,
                    locationName = currentSession.locationNameSnapshot,
                    durationSeconds = cur.restSeconds
                )
            } else if (timer.phase == TimerPhase.RESTING || timer.phase == TimerPhase.IN_SET) {
                RestTimerService.skipRest(model.app)
            }
            if (finishExerciseAfter) {
                // Cleared with this string sentinel rather than null.
                model._selectedSessionExerciseId.value = "__NONE__"
            }
}
