/*
 * Holds the app's workout, routine, run and location state for the UI: it wraps repository,
 * preference and manager flows as StateFlows started eagerly in viewModelScope, so `.value` is
 * current from construction on. Routine recommendation, home feed and per-exercise usage stats are
 * derived from those flows and recomputed on each upstream emission. GPS inference matches the
 * device position against saved locations to pick a home location. It shares
 * `userManuallyPickedGym`, `lastGpsRefreshAtMs` and `_selectedHomeLocationId` with
 * `selectHomeLocation`, so a manual pick and a GPS match override each other by a fixed rule.
 * Permission results must go through `onLocationPermissionsResult`, which refreshes permission
 * state before deciding between a pending outdoor-run start and GPS warm-up.
 */
package com.exercise.setlog.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.exercise.setlog.SetLogApp
import com.exercise.setlog.companion.DesktopCompanionState
import com.exercise.setlog.data.model.EquipmentProfileEntity
import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.ExerciseHistoryItem
import com.exercise.setlog.data.model.ExerciseUsageStat
import com.exercise.setlog.data.model.LocationEntity
import com.exercise.setlog.data.model.RoutePoint
import com.exercise.setlog.data.model.RoutineEntity
import com.exercise.setlog.data.model.RoutineWithItems
import com.exercise.setlog.data.model.RunRecordEntity
import com.exercise.setlog.data.model.SetEntryEntity
import com.exercise.setlog.data.model.WorkoutSessionEntity
import com.exercise.setlog.data.model.WorkoutSessionWithDetails
import com.exercise.setlog.data.prefs.AppPreferences
import com.exercise.setlog.data.prefs.TimerPrefs
import com.exercise.setlog.data.repository.WorkoutRepository
import com.exercise.setlog.domain.RoutineRecommendation
import com.exercise.setlog.domain.RoutineRecommendationEngine
import com.exercise.setlog.domain.WeeklyGoal
import com.exercise.setlog.domain.WeeklyGoalResolver
import com.exercise.setlog.health.HealthConnectStatus
import com.exercise.setlog.location.Coordinates
import com.exercise.setlog.location.GpsWarmupManager
import com.exercise.setlog.location.LocationInferenceHelper
import com.exercise.setlog.location.LocationMatch
import com.exercise.setlog.running.RunTrackerSnapshot
import com.exercise.setlog.running.RunTrackingPhase
import com.exercise.setlog.timer.RestTimerSnapshot
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Throttle window for non-forced `refreshGpsInference` calls: with the last accepted refresh at
 * 100000 ms, a call at 110000 ms is dropped (10000 < 15000), and one at 116000 ms proceeds.
 */
private const val GPS_REFRESH_INTERVAL_MS = 15_000L
/**
 * Passed to `getQuickCurrentCoordinates` only on non-forced refreshes; forced refreshes pass 0L
 * instead.
 */
private const val GPS_QUICK_FIX_TIMEOUT_MS = 20_000L
/**
 * Initial value for `timerPrefs` until the preferences flow emits its first value.
 */
private fun defaultQuickTimerPrefs(): TimerPrefs =
    TimerPrefs(defaultDurationSeconds = 90, autoStartOnSetLog = true, soundEnabled = false, vibrationEnabled = true)

// ViewModel for all workout state. Uses AndroidViewModel to access SetLogApp for DB + repo.
class SetLogViewModel(application: Application) : AndroidViewModel(application) {

    // The cast requires the process Application to be `SetLogApp`; any other Application class
    // fails here with a ClassCastException when the ViewModel is created.
    private val app = application as SetLogApp
    private val repo: WorkoutRepository = app.repository
    private val prefs: AppPreferences = app.appPreferences

    /** Session id that already received its workout-start anchor (first work set). */
    private var workoutTimerAnchoredSessionId: String? = null

    // --- Master data ---
    val locations: StateFlow<List<LocationEntity>> = repo.locations
    val exercises: StateFlow<List<ExerciseEntity>> = repo.exercises
    val allSessions: StateFlow<List<WorkoutSessionWithDetails>> = repo.allSessions
    val allEquipmentProfiles: StateFlow<List<EquipmentProfileEntity>> = repo.allEquipmentProfiles
    // Most recently updated routine first; eager sharing keeps `routines.value` populated for
    // `resolveSelectedHomeRoutine`, which reads it synchronously.
    val routines: StateFlow<List<RoutineWithItems>> = repo.allRoutines.map { list ->
        list.sortedByDescending { it.routine.updatedAt }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    // Collected eagerly so `homeFeedSnapshot` can combine it from the start.
    val runRecords: StateFlow<List<RunRecordEntity>> = app.runHistoryStore.allRuns
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // The current time is read only when sessions or routines emit, so the recommendation does not
    // change with the clock alone. The placeholder has no recommended routine, so auto selection
    // resolves to null until the first computation.
    val routineRecommendation: StateFlow<RoutineRecommendation> =
        allSessions.combine(routines) { sessions, routines ->
            RoutineRecommendationEngine.compute(sessions, routines, System.currentTimeMillis())
        }.stateIn(viewModelScope, SharingStarted.Eagerly, RoutineRecommendation(null, 0, null, emptyList()))

    // Falls back to the resolver's default goals until the repository emits.
    val weeklyGoals: StateFlow<List<WeeklyGoal>> =
        repo.weeklyGoals.stateIn(viewModelScope, SharingStarted.Eagerly, WeeklyGoalResolver.defaultWeeklyGoals())

    // Both inputs are StateFlows that already hold values, so `combine` emits as soon as it starts
    // and then on every change to either list.
    val homeFeedSnapshot: StateFlow<HomeFeedSnapshot> =
        allSessions.combine(runRecords) { sessions, runs ->
            HomeFeedSnapshot(sessions = sessions, runRecords = runs)
        }.stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            HomeFeedSnapshot(sessions = emptyList(), runRecords = emptyList()),
        )

    // Starts from an idle snapshot; `warmUpPreciseGps` compares its phase against IDLE, so the
    // initial value allows warm-up.
    val runTrackerSnapshot: StateFlow<RunTrackerSnapshot> =
        app.runTrackingManager.snapshot.stateIn(viewModelScope, SharingStarted.Eagerly, idleRunTrackerSnapshot())

    // Re-queries the routine on every tracker snapshot emission; the value is null whenever the
    // snapshot carries no routine id.
    val activeOutdoorRunGoal: StateFlow<RoutineEntity?> =
        runTrackerSnapshot.map { snapshot ->
            snapshot.routineId?.let { id -> app.database.routineDao().getRoutineById(id) }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // The initial value is read synchronously from `getStatus()` when the ViewModel is
    // constructed.
    val healthConnectStatus: StateFlow<HealthConnectStatus> =
        app.healthConnectSync.status.stateIn(viewModelScope, SharingStarted.Eagerly, app.healthConnectSync.getStatus())
    val isHealthConnectSyncing: StateFlow<Boolean> =
        app.healthConnectSync.isSyncing.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    // False until the repository reports an import that can be undone.
    val hasUndoableImport: StateFlow<Boolean> =
        repo.hasUndoableImport.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    // The server's state flow is mirrored here; a default-constructed state is the value before
    // its first emission.
    val companionState: StateFlow<DesktopCompanionState> =
        app.companionServer.state.stateIn(viewModelScope, SharingStarted.Eagerly, DesktopCompanionState())
    // Defaults to false until the stored preference is read.
    val companionTailscaleOnly: StateFlow<Boolean> =
        prefs.desktopCompanionTailscaleOnly.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val trustedCompanionTokens: StateFlow<Set<String>> =
        prefs.desktopCompanionTrustedFcmTokens.stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    // Starts in auto-recommended mode; `resolveSelectedHomeRoutine` turns this selection into a
    // concrete routine.
    private val _homeRoutineSelection = MutableStateFlow<HomeRoutineSelection>(HomeRoutineSelection.AutoRecommended)
    val homeRoutineSelection: StateFlow<HomeRoutineSelection> = _homeRoutineSelection.asStateFlow()

    // --- Active session ---
    // Single active session; null when no workout is running.
    val activeSessionEntity: StateFlow<WorkoutSessionEntity?> =
        repo.activeSession.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // Expanded session details: follows the active session id.
    @OptIn(ExperimentalCoroutinesApi::class)
    val activeSessionDetails: StateFlow<WorkoutSessionWithDetails?> =
        repo.activeSession
            .flatMapLatest { session ->
                session?.let { repo.getSessionWithDetails(it.id) } ?: flowOf(null)
            }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // Mirrors the rest timer manager; an empty snapshot stands in until it emits.
    val timerSnapshot: StateFlow<RestTimerSnapshot> =
        app.restTimerManager.snapshot.stateIn(viewModelScope, SharingStarted.Eagerly, RestTimerSnapshot())

    val timerPrefs: StateFlow<TimerPrefs> =
        prefs.timerPrefs.stateIn(viewModelScope, SharingStarted.Eagerly, defaultQuickTimerPrefs())

    // --- Warm GPS / proximity inference ---
    private val _hasLocationPermission = MutableStateFlow(LocationInferenceHelper.hasLocationPermission(app))
    // Seeded at construction and re-read by `refreshLocationPermissionState`, since the permission
    // can change outside this ViewModel.
    val hasLocationPermission: StateFlow<Boolean> = _hasLocationPermission.asStateFlow()

    // Fine permission gates GPS warm-up and the pending outdoor-run start.
    private val _hasFineLocationPermission = MutableStateFlow(LocationInferenceHelper.hasFineLocationPermission(app))
    val hasFineLocationPermission: StateFlow<Boolean> = _hasFineLocationPermission.asStateFlow()

    // Last position from the warm-up manager; null until a fix arrives.
    val warmGpsLocation: StateFlow<RoutePoint?> =
        GpsWarmupManager.location.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val warmGpsAccuracyMeters: StateFlow<Float?> =
        GpsWarmupManager.accuracyMeters.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // Null means no home location chosen, either because nothing is picked yet or because GPS
    // resolved to a place that is not saved.
    private val _selectedHomeLocationId = MutableStateFlow<String?>(null)
    val selectedHomeLocationId: StateFlow<String?> = _selectedHomeLocationId.asStateFlow()

    // Cleared whenever a refresh ends without coordinates or without location permission.
    private val _gpsMatch = MutableStateFlow<LocationMatch?>(null)
    val gpsMatch: StateFlow<LocationMatch?> = _gpsMatch.asStateFlow()

    // --- Active input state machine ---
    private val _activeInput = MutableStateFlow<ActiveExerciseInput?>(null)
    val activeInput: StateFlow<ActiveExerciseInput?> = _activeInput.asStateFlow()

    // --- Exercise usage stats for recency sorting ---
    // Joins set history with sessions to compute per-exercise usage.
    // Computed from allSessions flow so it updates reactively.
    val usageStats: StateFlow<Map<String, ExerciseUsageStat>> =
        allSessions.map { sessionList ->
            // Build usage stats from the in-memory session list
            val statsMap = mutableMapOf<String, ExerciseUsageStat>()
            // 30 days in milliseconds, 30 × 24 × 60 × 60 × 1000 = 2,592,000,000; sessions started
            // at or after the cutoff count as recent.
            val cutoff = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000
            // Each exercise entry in a session started within the last 30 days adds 1 to
            // usageCount30d. The same exercise logged twice in one session counts twice.
            sessionList.forEach { sessionDetail ->
                val startedAt = sessionDetail.session.startedAt
                // Older sessions still update `lastUsedAt` but add 0 to the 30-day count.
                val recent = if (startedAt >= cutoff) 1 else 0
                sessionDetail.exercises.forEach { exDetail ->
                    val exId = exDetail.exerciseEntry.exerciseId
                    val existing = statsMap[exId]
                    if (existing == null) {
                        statsMap[exId] = ExerciseUsageStat(
                            exerciseId = exId,
                            lastUsedAt = startedAt,
                            usageCount30d = recent
                        )
                    } else {
                        // For example, two sessions within the window started at 1000 and 3000 give
                        // lastUsedAt 3000 and usageCount30d 2, whatever the list order.
                        statsMap[exId] = existing.copy(
                            lastUsedAt = maxOf(existing.lastUsedAt, startedAt),
                            usageCount30d = existing.usageCount30d + recent
                        )
                    }
                }
            }
            // Keyed by exercise id; exercises never logged in any session have no entry.
            statsMap
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    // Set entry just after logging; used for the undo toast.
    private val _lastLoggedSetForUndo = MutableStateFlow<SetEntryEntity?>(null)
    val lastLoggedSetForUndo: StateFlow<SetEntryEntity?> = _lastLoggedSetForUndo.asStateFlow()

    // --- Undo toast event ---
    private val _undoToastEvent = MutableStateFlow<UndoToastEvent?>(null)
    val undoToastEvent: StateFlow<UndoToastEvent?> = _undoToastEvent.asStateFlow()

    // --- Exercise history sheet ---
    private val _historySheetExercise = MutableStateFlow<ExerciseEntity?>(null)
    val historySheetExercise: StateFlow<ExerciseEntity?> = _historySheetExercise.asStateFlow()

    private val _historySheetItems = MutableStateFlow<List<ExerciseHistoryItem>>(emptyList())
    val historySheetItems: StateFlow<List<ExerciseHistoryItem>> = _historySheetItems.asStateFlow()

    // Holds the last successful fix; a later refresh without a fix leaves it unchanged, and it is
    // cleared only when permission is missing.
    private val _lastGpsCoordinates = MutableStateFlow<Coordinates?>(null)
    val lastGpsCoordinates: StateFlow<Coordinates?> = _lastGpsCoordinates.asStateFlow()

    // Set to UPDATING while a refresh runs, then to IDLE, RESOLVED_OTHER or UNAVAILABLE depending
    // on the outcome.
    private val _homeGpsStatus = MutableStateFlow(HomeGpsStatus.IDLE)
    val homeGpsStatus: StateFlow<HomeGpsStatus> = _homeGpsStatus.asStateFlow()

    // Starting at 0 makes the first non-forced refresh pass the throttle check.
    private var lastGpsRefreshAtMs: Long = 0L
    // Read and cleared only in `onLocationPermissionsResult`, whether permission was granted or
    // denied.
    private var pendingAutoStartOutdoorRun = false
    // true when the user manually picked a location to override GPS inference.
    // A non-forced refresh without a GPS match keeps that selection; a GPS match
    // near a saved location clears the flag.
    private var userManuallyPickedGym = false

    // Re-anchor workout elapsed time to first work set.
    private suspend fun anchorSessionStartIfFirstWork(session: WorkoutSessionEntity, anchorTimeMs: Long) {
        // Counts sets already in the active session's details. The anchor applies only while that
        // count is 0, so the call must come before the new set is stored and the details flow
        // refreshes.
        val totalSets = activeSessionDetails.value?.exercises?.sumOf { it.sets.size } ?: 0
        // The stored session id ensures a session is re-anchored at most once per ViewModel
        // instance, even if its sets are later deleted back to zero.
        if (totalSets != 0 || workoutTimerAnchoredSessionId == session.id) return
        workoutTimerAnchoredSessionId = session.id
        repo.updateSessionStartedAt(session.id, anchorTimeMs)
    }

    // Both flows are overwritten unconditionally, so observers see a change only when a permission
    // actually changed.
    fun refreshLocationPermissionState() {
        _hasLocationPermission.value = LocationInferenceHelper.hasLocationPermission(app)
        _hasFineLocationPermission.value = LocationInferenceHelper.hasFineLocationPermission(app)
    }

    // Starts the precise GPS warm-up only while no outdoor run is being tracked.
    fun warmUpPreciseGps(keepAlive: Boolean = false) {
        refreshLocationPermissionState()
        // Warm-up is skipped during any non-idle run phase so it does not start alongside run
        // tracking.
        if (_hasFineLocationPermission.value && runTrackerSnapshot.value.phase == RunTrackingPhase.IDLE) {
            GpsWarmupManager.startWarmup(app, keepAlive)
        }
    }

    fun releaseGpsWarmupKeepAlive() {
        GpsWarmupManager.releaseKeepAlive()
    }

    fun stopPreciseGpsWarmup() {
        GpsWarmupManager.stopWarmup()
    }

    // Permission state is refreshed first, then a forced inference runs. With fine permission, a
    // pending outdoor-run request takes precedence over plain warm-up; without it, the pending
    // request is dropped.
    fun onLocationPermissionsResult() {
        refreshLocationPermissionState()
        refreshGpsInference(true)
        if (_hasFineLocationPermission.value) {
            if (pendingAutoStartOutdoorRun) {
                pendingAutoStartOutdoorRun = false
                startOutdoorRun()
            } else {
                warmUpPreciseGps(false)
            }
        } else {
            pendingAutoStartOutdoorRun = false
        }
    }

    // Matches the current position against saved locations; non-forced calls are throttled.
    fun refreshGpsInference(force: Boolean = true) {
        // Re-checks permission on every call, since the user can revoke it while the screen is
        // open.
        refreshLocationPermissionState()
        if (!_hasLocationPermission.value) {
            _gpsMatch.value = null
            _lastGpsCoordinates.value = null
            // A manual pick keeps whatever status it set instead of being shown as unavailable.
            if (!userManuallyPickedGym) {
                _homeGpsStatus.value = HomeGpsStatus.UNAVAILABLE
            }
            return
        }
        val now = System.currentTimeMillis()
        // Only non-forced calls are throttled; forced calls always proceed and also reset the
        // throttle window.
        if (!force && now - lastGpsRefreshAtMs < GPS_REFRESH_INTERVAL_MS) return
        // The timestamp is recorded before the coroutine starts, so a second non-forced call
        // arriving during the lookup is throttled too.
        lastGpsRefreshAtMs = now
        viewModelScope.launch {
            _homeGpsStatus.value = HomeGpsStatus.UPDATING
            val savedLocations = repo.getAllLocations()
            // Forced refreshes pass a 0 ms timeout and non-forced ones 20000 ms.
            val coordinates = LocationInferenceHelper.getQuickCurrentCoordinates(
                app,
                if (force) 0L else GPS_QUICK_FIX_TIMEOUT_MS,
            )
            if (coordinates != null) {
                _lastGpsCoordinates.value = coordinates
                // With no saved locations there is nothing to match, so the fix resolves to
                // RESOLVED_OTHER below.
                val match = if (savedLocations.isNotEmpty()) {
                    LocationInferenceHelper.findNearestMatch(coordinates, savedLocations)
                } else {
                    null
                }
                _gpsMatch.value = match
                // A nearby saved location overrides any manual pick, clears the manual flag and is
                // persisted as the last location.
                if (match != null) {
                    _selectedHomeLocationId.value = match.location.id
                    userManuallyPickedGym = false
                    _homeGpsStatus.value = HomeGpsStatus.IDLE
                    prefs.setLastLocationId(match.location.id)
                    return@launch
                }
                // On a non-forced refresh a manual pick survives a fix that matches nothing; a
                // forced refresh falls through and clears it.
                if (userManuallyPickedGym && !force) {
                    _homeGpsStatus.value = if (_selectedHomeLocationId.value == null) {
                        HomeGpsStatus.RESOLVED_OTHER
                    } else {
                        HomeGpsStatus.IDLE
                    }
                    return@launch
                }
                // The fix is away from every saved location, so the selection is cleared and the
                // status reports another place.
                _selectedHomeLocationId.value = null
                _homeGpsStatus.value = HomeGpsStatus.RESOLVED_OTHER
                return@launch
            }
            // No coordinates were obtained, so any previous match no longer applies.
            _gpsMatch.value = null
            // Only a manual pick of "no location" keeps RESOLVED_OTHER; every other case without a
            // fix reports UNAVAILABLE.
            _homeGpsStatus.value = if (_selectedHomeLocationId.value == null && userManuallyPickedGym) {
                HomeGpsStatus.RESOLVED_OTHER
            } else {
                HomeGpsStatus.UNAVAILABLE
            }
            // Without a fix, fall back to the first saved location when nothing is selected yet.
            if (_selectedHomeLocationId.value == null && !userManuallyPickedGym &&
                savedLocations.isNotEmpty() && _lastGpsCoordinates.value == null
            ) {
                // `_lastGpsCoordinates` being null means no fix has succeeded in this ViewModel
                // yet, so an earlier fix's "other place" result is not replaced by the fallback.
                _selectedHomeLocationId.value = savedLocations.first().id
            }
        }
    }

    // With `manual` false, the next non-forced refresh without a match can clear this choice just
    // as it would a GPS-derived one; with true, it survives until a match or a forced refresh.
    fun selectHomeLocation(locationId: String?, manual: Boolean = true) {
        userManuallyPickedGym = manual
        _selectedHomeLocationId.value = locationId
        // Choosing null means "somewhere else", shown as RESOLVED_OTHER; any concrete id is shown
        // as IDLE.
        _homeGpsStatus.value = if (locationId == null) HomeGpsStatus.RESOLVED_OTHER else HomeGpsStatus.IDLE
        prefs.setLastLocationId(locationId)
    }

    // Stores only the selection; the routine itself is looked up on demand in
    // `resolveSelectedHomeRoutine`.
    fun selectHomeRoutine(selection: HomeRoutineSelection) {
        _homeRoutineSelection.value = selection
    }

    // A specific routine that no longer exists falls back to the recommended one.
    fun resolveSelectedHomeRoutine(): RoutineWithItems? {
        // Reads current StateFlow values without suspending, so the result reflects whatever has
        // been emitted so far.
        val allRoutines = routines.value
        return when (val selection = _homeRoutineSelection.value) {
            // Freestyle deliberately resolves to no routine.
            HomeRoutineSelection.Freestyle -> null
            is HomeRoutineSelection.Specific ->
                allRoutines.firstOrNull { it.routine.id == selection.routineId }
                    ?: routineRecommendation.value.recommended?.routineWithItems
            // Null until the recommendation engine has produced a recommended routine.
            HomeRoutineSelection.AutoRecommended -> routineRecommendation.value.recommended?.routineWithItems
        }
    }

}
