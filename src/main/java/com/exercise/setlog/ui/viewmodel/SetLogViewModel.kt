package com.exercise.setlog.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.exercise.setlog.SetLogApp
import com.exercise.setlog.companion.DesktopCompanionService
import com.exercise.setlog.companion.DesktopCompanionState
import com.exercise.setlog.companion.DesktopCompanionStateHolder
import com.exercise.setlog.data.model.EquipmentCategory
import com.exercise.setlog.data.model.EquipmentProfileEntity
import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.ExerciseHistoryItem
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.ExerciseUsageStat
import com.exercise.setlog.data.model.LocationEntity
import com.exercise.setlog.data.model.MachineSetting
import com.exercise.setlog.data.model.RoutePoint
import com.exercise.setlog.data.model.RoutineEntity
import com.exercise.setlog.data.model.RoutineItemEntity
import com.exercise.setlog.data.model.RoutineKind
import com.exercise.setlog.data.model.RoutineWithItems
import com.exercise.setlog.data.model.RunRecordEntity
import com.exercise.setlog.data.model.SessionExerciseWithDetails
import com.exercise.setlog.data.model.SetEntryEntity
import com.exercise.setlog.data.model.WorkoutSessionEntity
import com.exercise.setlog.data.model.WorkoutSessionWithDetails
import com.exercise.setlog.data.prefs.AppPreferences
import com.exercise.setlog.data.repository.WorkoutRepository
import com.exercise.setlog.data.repository.saveRoutineEntity
import com.exercise.setlog.domain.ActivityHeatmapEngine
import com.exercise.setlog.domain.ExerciseSearchResult
import com.exercise.setlog.domain.FuzzyExerciseMatcher
import com.exercise.setlog.domain.ImportExportService
import com.exercise.setlog.domain.MuscleGroup
import com.exercise.setlog.domain.ParsedWorkoutSession
import com.exercise.setlog.domain.PlainTextImportSummary
import com.exercise.setlog.domain.PlainTextLogCodec
import com.exercise.setlog.domain.RoutineRecommendation
import com.exercise.setlog.domain.RunMetricsEngine
import com.exercise.setlog.domain.SetLogImportCodec
import com.exercise.setlog.domain.WeeklyGoal
import com.exercise.setlog.domain.WeeklyGoalType
import com.exercise.setlog.domain.WeeklyGoalsEngine
import com.exercise.setlog.domain.WorkoutSummaryFormatter
import com.exercise.setlog.health.HealthConnectManager
import com.exercise.setlog.health.HealthConnectStatus
import com.exercise.setlog.location.Coordinates
import com.exercise.setlog.location.GeocodedPlace
import com.exercise.setlog.location.GpsWarmupManager
import com.exercise.setlog.location.LocationInferenceHelper
import com.exercise.setlog.location.LocationMatch
import com.exercise.setlog.running.RunTrackerService
import com.exercise.setlog.running.RunTrackerSnapshot
import com.exercise.setlog.running.RunTrackerStateHolder
import com.exercise.setlog.running.RunTrackingPhase
import com.exercise.setlog.timer.ActiveSetTemplate
import com.exercise.setlog.timer.ChimePlayer
import com.exercise.setlog.timer.RestTimerService
import com.exercise.setlog.timer.RestTimerStateHolder
import com.exercise.setlog.timer.TimerPhase
import com.exercise.setlog.ui.components.MiniBodyMapBitmapCache
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

private const val GPS_REFRESH_INTERVAL_MS = 15_000L
private const val GPS_QUICK_FIX_TIMEOUT_MS = 20_000L

@OptIn(ExperimentalCoroutinesApi::class)
class SetLogViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Throws ClassCastException if the manifest's application class is not SetLogApp.
     */
    internal val app = application as SetLogApp
    internal val repo: WorkoutRepository = app.repository
    internal val prefs: AppPreferences = app.preferences
    internal val importExport: ImportExportService = app.importExportService

    /**
     * Built from the Application rather than an Activity, so it is not tied to a single screen's
     * lifetime.
     */
    private val chimePlayer = ChimePlayer(application)

    /**
     * Eagerly starts collection at construction and keeps it for the life of viewModelScope.
     * Readers see an empty list until the first emission.
     */
    val locations: StateFlow<List<LocationEntity>> = repo
        .observeLocations()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val exercises: StateFlow<List<ExerciseEntity>> = repo
        .observeExercises()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val allSessions: StateFlow<List<WorkoutSessionWithDetails>> = repo
        .observeAllSessionsWithDetails()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val allEquipmentProfiles: StateFlow<List<EquipmentProfileEntity>> = repo
        .observeAllEquipmentProfiles()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val routines: StateFlow<List<RoutineWithItems>> = repo
        .observeRoutinesWithItems()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val runRecords: StateFlow<List<RunRecordEntity>> = repo
        .observeRunRecords()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Until the first combined result arrives, there is no suggested routine and no tags.
     */
    val routineRecommendation: StateFlow<RoutineRecommendation> = combine(
        routines,
        allSessions,
        runRecords
    ) { currentRoutines, sessions, currentRunRecords ->
        routineRecommendation(
            routines = currentRoutines,
            history = sessions,
            runRecords = currentRunRecords
        )
    }.flowOn(Dispatchers.Default)
        .stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            RoutineRecommendation(recommended = null, allProgress = emptyList())
        )

    val weeklyGoals = prefs.weeklyGoals

    /**
     * Any change to the four inputs rebuilds the snapshot on Dispatchers.Default. For example,
     * density 2.75 gives 126.5, which rounds to 127 px; density 1.0 gives 46, which is raised to
     * 64; density 4.5 gives 207, which is capped at 192.
     */
    val homeFeedSnapshot: StateFlow<HomeFeedSnapshot> = combine(
        allSessions,
        runRecords,
        routines,
        weeklyGoals
    ) { sessions, currentRunRecords, currentRoutines, currentWeeklyGoals ->
        buildHomeFeedSnapshot(
            sessions,
            currentRunRecords,
            currentRoutines,
            currentWeeklyGoals,
            // 46dp converted to pixels, clamped to 64..192
            (app.resources.displayMetrics.density * 46f).roundToInt().coerceIn(64, 192)
        )
    }.flowOn(Dispatchers.Default)
        .stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            HomeFeedSnapshot()
        )

    val runTrackerSnapshot: StateFlow<RunTrackerSnapshot> = RunTrackerStateHolder.state
    /**
     * This stays null until an outdoor run goal is set.
     */
    private val _activeOutdoorRunGoal = MutableStateFlow<RoutineEntity?>(null)
    val activeOutdoorRunGoal: StateFlow<RoutineEntity?> = _activeOutdoorRunGoal.asStateFlow()
    internal val _healthConnectStatus = MutableStateFlow(HealthConnectStatus(available = false, permissionsGranted = false))
    val healthConnectStatus: StateFlow<HealthConnectStatus> = _healthConnectStatus.asStateFlow()
    private val _isHealthConnectSyncing = MutableStateFlow(false)
    val isHealthConnectSyncing: StateFlow<Boolean> = _isHealthConnectSyncing.asStateFlow()
    internal val preImportBackupFile: File = File(app.filesDir, "last_pre_import_backup.json")
    /**
     * This is read once from file existence at construction and does not follow later changes to
     * the file by itself.
     */
    internal val _hasUndoableImport = MutableStateFlow(preImportBackupFile.exists())
    val hasUndoableImport: StateFlow<Boolean> = _hasUndoableImport.asStateFlow()
    val companionState: StateFlow<DesktopCompanionState> = DesktopCompanionStateHolder.state
    val companionTailscaleOnly = prefs.companionTailscaleOnly
    val trustedCompanionTokens = prefs.trustedCompanionTokens

    /**
     * Home starts in auto-recommended mode until a routine is picked.
     */
    internal val _homeRoutineSelection =
        MutableStateFlow<HomeRoutineSelection>(HomeRoutineSelection.AutoRecommended)
    val homeRoutineSelection: StateFlow<HomeRoutineSelection> =
        _homeRoutineSelection.asStateFlow()

    val activeSessionEntity: StateFlow<WorkoutSessionEntity?> = repo
        .observeActiveSession()
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * transformLatest drops the previous session's detail flow when the active session changes, and
     * it emits null while no session is active.
     */
    val activeSessionDetails: StateFlow<WorkoutSessionWithDetails?> = activeSessionEntity
        .transformLatest { session -> sessionDetailsFlow(this, session) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val timerSnapshot = RestTimerStateHolder.state
    val timerPrefs = prefs.timerPrefs

    private val _hasLocationPermission = MutableStateFlow(
        LocationInferenceHelper.hasLocationPermission(app)
    )
    val hasLocationPermission: StateFlow<Boolean> = _hasLocationPermission.asStateFlow()

    private val _hasFineLocationPermission = MutableStateFlow(
        LocationInferenceHelper.hasFineLocationPermission(app)
    )
    val hasFineLocationPermission: StateFlow<Boolean> = _hasFineLocationPermission.asStateFlow()

    val warmGpsLocation: StateFlow<RoutePoint?> = GpsWarmupManager.warmLocation
    val warmGpsAccuracyMeters: StateFlow<Float?> = GpsWarmupManager.warmAccuracyMeters

    /**
     * The starting selection is read once from the saved timer prefs and does not track later
     * prefs changes.
     */
    private val _selectedHomeLocationId = MutableStateFlow<String?>(prefs.timerPrefs.value.lastLocationId)
    val selectedHomeLocationId: StateFlow<String?> = _selectedHomeLocationId.asStateFlow()

    private val _gpsMatch = MutableStateFlow<LocationMatch?>(null)
    val gpsMatch: StateFlow<LocationMatch?> = _gpsMatch.asStateFlow()

    internal val _selectedSessionExerciseId = MutableStateFlow<String?>(null)

    internal val _activeInput = MutableStateFlow<ActiveExerciseInput?>(null)
    val activeInput: StateFlow<ActiveExerciseInput?> = _activeInput.asStateFlow()

    private val _usageStats = MutableStateFlow<Map<String, ExerciseUsageStat>>(emptyMap())
    val usageStats: StateFlow<Map<String, ExerciseUsageStat>> = _usageStats.asStateFlow()

    /** 最近一次登錄的紀錄（供 Undo） */
    internal val _lastLoggedSetForUndo = MutableStateFlow<SetEntryEntity?>(null)
    val lastLoggedSetForUndo: StateFlow<SetEntryEntity?> = _lastLoggedSetForUndo.asStateFlow()

    /** Undo toast 事件。 */
    internal val _undoToastEvent = MutableStateFlow<UndoToastEvent?>(null)
    val undoToastEvent: StateFlow<UndoToastEvent?> = _undoToastEvent.asStateFlow()

    /** 歷史記錄 sheet 目前顯示的動作。 */
    private val _historySheetExercise = MutableStateFlow<ExerciseEntity?>(null)
    val historySheetExercise: StateFlow<ExerciseEntity?> = _historySheetExercise.asStateFlow()

    /** 歷史記錄 sheet 目前顯示的項目。 */
    private val _historySheetItems = MutableStateFlow<List<ExerciseHistoryItem>>(emptyList())
    val historySheetItems: StateFlow<List<ExerciseHistoryItem>> = _historySheetItems.asStateFlow()

    /** 已略過異常警告的 sessionExerciseId。 */
    private val _dismissedAnomalySessionExerciseIds = MutableStateFlow<Set<String>>(emptySet())

    // GPS feed
    private val _lastGpsCoordinates = MutableStateFlow<Coordinates?>(null)
    val lastGpsCoordinates: StateFlow<Coordinates?> = _lastGpsCoordinates.asStateFlow()

    private val _homeGpsStatus = MutableStateFlow(HomeGpsStatus.IDLE)
    val homeGpsStatus: StateFlow<HomeGpsStatus> = _homeGpsStatus.asStateFlow()
    /**
     * 0 means no sync has finished in this instance, so the first automatic sync is never
     * throttled.
     */
    private var lastHealthConnectSyncMs = 0L
    /** Session id that already received its workout-start anchor (first work set). */
    private var workoutTimerAnchoredSessionId: String? = null
    // Set elsewhere and consumed only in onLocationPermissionsResult.
    private var pendingAutoStartOutdoorRun = false
    private var undoToastAutoHideJob: Job? = null
    // Starts at 0 so the first non-forced refresh is never throttled.
    private var lastGpsRefreshAtMs = 0L
    internal var lastLoadedLocationId: String? = null
    internal var lastLoadedMachineName: String? = null
    /** 使用者是否手動選了 Gym。 */
    private var userManuallyPickedGym = false

    init {
        // These run in order in one coroutine, so migration sees seeded data and Health Connect
        // sync waits for GPS inference to return.
        viewModelScope.launch {
            repo.ensureSeeded()
            migrateLegacyRoutineGoalsIfNeeded()
            refreshGpsInference(force = false)
            syncHealthConnectIfConnected(force = false)
        }
        viewModelScope.launch {
            DesktopCompanionStateHolder.dataChangedVersion.collect { version ->
                if (version > 0L) {
                    syncHealthConnectIfConnected(force = true)
                }
            }
        }
        viewModelScope.launch {
            DesktopCompanionStateHolder.dataChangedVersion.collect(HasUndoableImportCollector(this@SetLogViewModel))
        }
        viewModelScope.launch {
            DesktopCompanionStateHolder.state.collect(DesktopCompanionErrorCollector(Ref.ObjectRef<String?>(), this@SetLogViewModel))
        }
        viewModelScope.launch {
            // Syncs Health Connect once when the companion switches from stopped to running.
            var previouslyRunning: Boolean? = null
            DesktopCompanionStateHolder.state.collect { companion ->
                val isRunning = companion.isRunning
                // On the first emission previouslyRunning is null, so a companion that is already
                // running when this view model starts does not trigger a sync.
                val justStarted = previouslyRunning == false && isRunning
                previouslyRunning = isRunning
                if (justStarted) {
                    syncHealthConnectIfConnected(force = true)
                }
            }
        }
        viewModelScope.launch {
            // This recomputes whenever the session, selected exercise, profiles, locations or
            // dismissed set changes, so dismissing an anomaly clears it here too.
            combine(
                activeSessionDetails,
                _selectedSessionExerciseId,
                allEquipmentProfiles,
                locations,
                _dismissedAnomalySessionExerciseIds,
                setLogCombiner
            ).collectLatest { applyLoadedState(it) }
        }
    }

    // Re-anchor workout elapsed time to first work set.
    internal suspend fun anchorSessionStartIfFirstWork(session: WorkoutSessionEntity, anchorTimeMs: Long) {
        // The anchor moves startedAt only while no set is logged yet and only once per session id,
        // so elapsed time counts from the first work set. Later sets never move it again, even if
        // the details flow has not yet shown the new set.
        val totalSets = activeSessionDetails.value?.exercises?.sumOf { it.sets.size } ?: 0
        // Recording the id before the write means a second call for the same session returns here,
        // whatever the set count.
        if (totalSets != 0 || workoutTimerAnchoredSessionId == session.id) return
        workoutTimerAnchoredSessionId = session.id
        repo.updateSessionStartedAt(session.id, anchorTimeMs)
    }

    fun refreshLocationPermissionState() {
        _hasLocationPermission.value = LocationInferenceHelper.hasLocationPermission(app)
        _hasFineLocationPermission.value = LocationInferenceHelper.hasFineLocationPermission(app)
    }

    // Starts the precise GPS warm-up only while no outdoor run is being tracked.
    fun warmUpPreciseGps(keepAlive: Boolean = false) {
        refreshLocationPermissionState()
        // Warm-up needs fine permission and an idle run tracker. During a tracked run the call
        // does nothing.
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

    fun onLocationPermissionsResult() {
        refreshLocationPermissionState()
        refreshGpsInference(true)
        if (_hasFineLocationPermission.value) {
            // A pending outdoor-run start is consumed exactly once, when fine permission is
            // granted. The run starts instead of a plain warm-up.
            if (pendingAutoStartOutdoorRun) {
                pendingAutoStartOutdoorRun = false
                startOutdoorRun()
            } else {
                warmUpPreciseGps(false)
            }
        } else {
            // On denial the pending start is dropped, so a later grant never starts a run by
            // itself.
            pendingAutoStartOutdoorRun = false
        }
    }

    // Matches the current position against saved locations; non-forced calls are throttled.
    fun refreshGpsInference(force: Boolean = true) {
        refreshLocationPermissionState()
        // Without permission, the match and coordinates are cleared. A manual pick keeps its
        // status instead of switching to UNAVAILABLE.
        if (!_hasLocationPermission.value) {
            _gpsMatch.value = null
            _lastGpsCoordinates.value = null
            if (!userManuallyPickedGym) {
                _homeGpsStatus.value = HomeGpsStatus.UNAVAILABLE
            }
            return
        }
        val now = System.currentTimeMillis()
        // Non-forced calls within 15 s of the last accepted refresh are dropped. For example, last
        // at 100_000 ms and now 110_000 ms gives 10_000 < 15_000, so it returns.
        if (!force && now - lastGpsRefreshAtMs < GPS_REFRESH_INTERVAL_MS) return
        // The timestamp is stored before the fix is attempted, so a failed or slow lookup still
        // throttles calls for the next 15 s.
        lastGpsRefreshAtMs = now
        viewModelScope.launch {
            _homeGpsStatus.value = HomeGpsStatus.UPDATING
            val savedLocations = repo.getAllLocations()
            // A forced refresh passes a timeout of 0, while throttled refreshes allow up to 20 s
            // for a quick fix.
            val coordinates = LocationInferenceHelper.getQuickCurrentCoordinates(
                app,
                if (force) 0L else GPS_QUICK_FIX_TIMEOUT_MS,
            )
            if (coordinates != null) {
                _lastGpsCoordinates.value = coordinates
                val match = if (savedLocations.isNotEmpty()) {
                    LocationInferenceHelper.findNearestMatch(coordinates, savedLocations)
                } else {
                    null
                }
                _gpsMatch.value = match
                // A GPS match always wins over a manual pick: it clears the manual flag and
                // persists the matched location as the last one.
                if (match != null) {
                    _selectedHomeLocationId.value = match.location.id
                    userManuallyPickedGym = false
                    _homeGpsStatus.value = HomeGpsStatus.IDLE
                    prefs.setLastLocationId(match.location.id)
                    return@launch
                }
                // When there is a fix but no match, a non-forced refresh keeps the user's manual
                // choice. The status is RESOLVED_OTHER only if that choice was "no location".
                if (userManuallyPickedGym && !force) {
                    _homeGpsStatus.value = if (_selectedHomeLocationId.value == null) {
                        HomeGpsStatus.RESOLVED_OTHER
                    } else {
                        HomeGpsStatus.IDLE
                    }
                    return@launch
                }
                // On a forced refresh, or without a manual pick, an unmatched fix clears the
                // selection.
                _selectedHomeLocationId.value = null
                _homeGpsStatus.value = HomeGpsStatus.RESOLVED_OTHER
                return@launch
            }
            _gpsMatch.value = null
            _homeGpsStatus.value = if (_selectedHomeLocationId.value == null && userManuallyPickedGym) {
                HomeGpsStatus.RESOLVED_OTHER
            } else {
                HomeGpsStatus.UNAVAILABLE
            }
            // Without a fix, fall back to the first saved location when nothing is selected yet.
            if (_selectedHomeLocationId.value == null && !userManuallyPickedGym &&
                savedLocations.isNotEmpty() && _lastGpsCoordinates.value == null
            ) {
                // _lastGpsCoordinates is set only by a successful fix and cleared when permission
                // is missing. This fallback therefore applies only when no fix is on record.
                _selectedHomeLocationId.value = savedLocations.first().id
            }
        }
    }

    fun selectHomeLocation(locationId: String?, manual: Boolean = true) {
        // A non-manual selection clears the manual flag, so later GPS results may replace it.
        userManuallyPickedGym = manual
        _selectedHomeLocationId.value = locationId
        // A null location means "somewhere else", shown as RESOLVED_OTHER. It is persisted like
        // any other choice.
        _homeGpsStatus.value = if (locationId == null) HomeGpsStatus.RESOLVED_OTHER else HomeGpsStatus.IDLE
        prefs.setLastLocationId(locationId)
    }

    fun selectHomeRoutine(selection: HomeRoutineSelection) {
        _homeRoutineSelection.value = selection
    }

    // A specific routine that no longer exists falls back to the recommended one.
    fun resolveSelectedHomeRoutine(): RoutineWithItems? {
        val allRoutines = routines.value
        return when (val selection = _homeRoutineSelection.value) {
            // Freestyle means no routine, and the recommended routine may also be null.
            HomeRoutineSelection.Freestyle -> null
            is HomeRoutineSelection.Specific ->
                allRoutines.firstOrNull { it.routine.id == selection.routineId }
                    ?: routineRecommendation.value.recommended?.routineWithItems
            HomeRoutineSelection.AutoRecommended -> routineRecommendation.value.recommended?.routineWithItems
        }
    }

    fun startNewWorkout(onStarted: () -> Unit, onOpenOutdoorRun: (() -> Unit)? = null) {
        viewModelScope.launch {
            // An open session is always reused. Starting a second one is never attempted while one
            // is active.
            val activeSession = repo.getActiveSession()
            if (activeSession != null) {
                RestTimerService.startWorkout(app, activeSession.id, activeSession.locationNameSnapshot)
                onStarted()
                return@launch
            }
            val selectedLocation = _selectedHomeLocationId.value?.let { repo.getLocationById(it) }
            val resolved = resolveSelectedHomeRoutine()
            val routine = resolved?.routine
            // A run routine without a chosen location opens the outdoor run screen instead.
            if (routine?.routineKind == RoutineKind.RUN && selectedLocation == null && onOpenOutdoorRun != null) {
                // The outdoor run screen reads the routine from here. No session is created on
                // this path.
                _activeOutdoorRunGoal.value = routine
                _homeRoutineSelection.value = HomeRoutineSelection.AutoRecommended
                warmUpPreciseGps(keepAlive = true)
                onOpenOutdoorRun()
                return@launch
            }

            // Reuse cached coordinates when present. A fresh fix is cached so later starts,
            // including treadmill runs, skip the lookup.
            val coords = _lastGpsCoordinates.value ?: LocationInferenceHelper
                .getQuickCurrentCoordinates(app, 120_000L, 1500L)
                ?.also { _lastGpsCoordinates.value = it }

            val session = repo.startSession(selectedLocation, resolved?.routine, coordinates = coords)
            // Cleared so the workout timer anchors to the new session rather than a previous one.
            workoutTimerAnchoredSessionId = null
            prefs.setLastLocationId(selectedLocation?.id)
            _homeRoutineSelection.value = HomeRoutineSelection.AutoRecommended
            _usageStats.value = repo.getExerciseUsageStats(selectedLocation?.id)

            val firstRoutineItem = resolved?.orderedItems?.firstOrNull()
            // A non-run routine preselects its first item when that item has an exercise.
            // Otherwise this falls through to starting with nothing selected.
            if (routine?.routineKind != RoutineKind.RUN) {
                val firstExerciseId = firstRoutineItem?.exerciseId
                if (firstRoutineItem != null && firstExerciseId != null) {
                    val sessionExercise = repo.addOrSelectExerciseInSession(
                        sessionId = session.id,
                        exerciseId = firstExerciseId,
                        routineItemId = firstRoutineItem.id
                    )
                    _selectedSessionExerciseId.value = sessionExercise.id
                    RestTimerService.startWorkout(app, session.id, session.locationNameSnapshot)
                    onStarted()
                    return@launch
                }
            }

            // Reached for a run routine only when a location is chosen or no outdoor run callback
            // was given.
            if (routine?.routineKind == RoutineKind.RUN) {
                val runExercise = repo.createOrGetExercise(
                    name = "Run",
                    type = ExerciseType.CARDIO,
                    defaultRestSeconds = 60
                )
                val sessionExercise = repo.addOrSelectExerciseInSession(
                    sessionId = session.id,
                    exerciseId = runExercise.id
                )
                _selectedSessionExerciseId.value = sessionExercise.id
                RestTimerService.startWorkout(app, session.id, session.locationNameSnapshot)
                onStarted()
                return@launch
            }

            // Cleared so an exercise from an earlier session does not stay selected.
            _selectedSessionExerciseId.value = null
            RestTimerService.startWorkout(app, session.id, session.locationNameSnapshot)
            onStarted()
        }
    }

    fun startTreadmillRunSession(onStarted: () -> Unit) {
        viewModelScope.launch {
            val routine = _activeOutdoorRunGoal.value
            // Reuses an open session. A new one uses only cached coordinates and never waits for
            // GPS.
            var session = repo.getActiveSession()
            if (session == null) {
                val selectedLocation = _selectedHomeLocationId.value?.let { repo.getLocationById(it) }
                session = repo.startSession(selectedLocation, routine, coordinates = _lastGpsCoordinates.value)
                workoutTimerAnchoredSessionId = null
            }
            val runExercise = repo.createOrGetExercise(
                name = "Run",
                type = ExerciseType.CARDIO,
                defaultRestSeconds = 60
            )
            val sessionExercise = repo.addOrSelectExerciseInSession(
                sessionId = session.id,
                exerciseId = runExercise.id
            )
            _selectedSessionExerciseId.value = sessionExercise.id
            RestTimerService.startWorkout(app, session.id, session.locationNameSnapshot)
            onStarted()
        }
    }

    fun resumeActiveWorkout() {
        val active = activeSessionEntity.value ?: return
        // Start the service only when the timer is stopped, so resuming does not restart a rest
        // countdown that is already running.
        if (timerSnapshot.value.phase == TimerPhase.STOPPED) {
            RestTimerService.startWorkout(app, active.id, active.locationNameSnapshot)
        }
        viewModelScope.launch {
            _usageStats.value = repo.getExerciseUsageStats(active.locationId)
        }
    }

    fun changeActiveSessionLocation(location: LocationEntity?) {
        // No active session means nothing happens, and prefs and usage stats change only after the
        // database update.
        val session = activeSessionEntity.value ?: return
        viewModelScope.launch {
            repo.updateSessionLocation(session.id, location)
            prefs.setLastLocationId(location?.id)
            _usageStats.value = repo.getExerciseUsageStats(location?.id)
        }
    }

    /**
     * Unlike changeActiveSessionLocation, this leaves prefs and usage stats unchanged.
     */
    fun updateSessionLocationById(sessionId: String, location: LocationEntity?) {
        viewModelScope.launch { repo.updateSessionLocation(sessionId, location) }
    }

    fun showNotice(message: String) {
        postUndoToast(message)
    }

    internal fun postUndoToast(message: String, onUndo: (() -> Unit)? = null) {
        val event = UndoToastEvent(message = message, onUndo = onUndo)
        _undoToastEvent.value = event
        undoToastAutoHideJob?.cancel()
        // Hides the toast after a while unless a newer one replaced it
        undoToastAutoHideJob = viewModelScope.launch {
            postUndoToast(onUndo, this@SetLogViewModel, event)
        }
    }

    fun triggerCurrentUndo() {
        // Toasts from showNotice carry no undo action, so this does nothing for them.
        val event = _undoToastEvent.value ?: return
        val undo = event.onUndo ?: return
        undoToastAutoHideJob?.cancel()
        _undoToastEvent.value = null
        undo()
    }

    fun dismissUndoToast() {
        undoToastAutoHideJob?.cancel()
        _undoToastEvent.value = null
    }

    fun finishActiveWorkout(onFinished: () -> Unit = {}) {
        // This is a no-op when no session is active.
        val session = activeSessionEntity.value ?: return
        viewModelScope.launch {
            val details = repo.getSessionWithDetails(session.id)
            val totalSets = details?.exercises?.sumOf { it.sets.size } ?: 0
            // A session with no sets is deleted instead of finished, with no export and no undo.
            if (totalSets == 0) {
                repo.deleteSession(session)
                RestTimerService.stopWorkout(app)
                workoutTimerAnchoredSessionId = null
                _selectedSessionExerciseId.value = null
                _activeInput.value = null
                _lastLoggedSetForUndo.value = null
                onFinished()
                showNotice("Empty workout discarded")
                return@launch
            }

            repo.finishSession(session.id)
            // Re-read after finishing so the export gets the finished session's data.
            val finishedSession = repo.getSessionWithDetails(session.id)
            RestTimerService.stopWorkout(app)
            workoutTimerAnchoredSessionId = null
            _selectedSessionExerciseId.value = null
            _activeInput.value = null
            _lastLoggedSetForUndo.value = null
            onFinished()
            // Cardio exercises named "Run" (any case) don't count as in-app work, so a session
            // whose only sets are Run sets is never exported.
            val hasInAppWork = finishedSession?.exercises?.any { exerciseWithSets ->
                exerciseWithSets.sets.isNotEmpty() &&
                    !(exerciseWithSets.exercise.type == ExerciseType.CARDIO && exerciseWithSets.exercise.name.equals("Run", ignoreCase = true))
            } == true
            if (hasInAppWork && finishedSession != null) {
                // The cached status is checked first; if it doesn't report granted permissions,
                // status is queried again before skipping the export.
                val shouldExport = _healthConnectStatus.value.permissionsGranted ||
                    HealthConnectManager.getStatus(app).permissionsGranted
                if (shouldExport) HealthConnectManager.exportStrengthSession(app, finishedSession, true)
            }
            postUndoToast(
                message = "Workout finished",
                onUndo = {
                    viewModelScope.launch {
                        // Undo reopens the same session id but leaves the selection and input
                        // cleared.
                        reopenFinishedWorkout(finishedSession, session)
                        _selectedSessionExerciseId.value = null
                        _activeInput.value = null
                    }
                }
            )
        }
    }

    fun deleteWorkoutSession(details: WorkoutSessionWithDetails) {
        val session = details.session
        viewModelScope.launch {
            // Captured before the delete so undo can tell whether this was the active session and
            // restore its timer. A deleted session's exercise selection and input are also
            // cleared.
            val shouldStopActiveTimer = activeSessionEntity.value?.id == session.id
            if (shouldStopActiveTimer) {
                RestTimerService.stopWorkout(app)
                workoutTimerAnchoredSessionId = null
                _selectedSessionExerciseId.value = null
                _activeInput.value = null
            }
            repo.deleteSession(session)
            // Only finished sessions were written to Health Connect
            session.finishedAt?.let { finishedAt ->
                val hcStatus = if (_healthConnectStatus.value.permissionsGranted) {
                    _healthConnectStatus.value
                } else {
                    HealthConnectManager.getStatus(app)
                }
                if (hcStatus.permissionsGranted) {
                    HealthConnectManager.deleteStrengthSession(app, session.startedAt, finishedAt)
                }
            }
            // The undo callback is not a suspend function, so it starts its own coroutine. It
            // restores the session with its original finishedAt.
            postUndoToast("Workout deleted") {
                viewModelScope.launch {
                    restoreDeletedWorkoutSession(details, shouldStopActiveTimer, session, session.finishedAt)
                }
            }
        }
    }

    fun deleteSessionExercise(details: SessionExerciseWithDetails) {
        val sessionExerciseId = details.sessionExercise.id
        viewModelScope.launch {
            // The selection is cleared before the row is deleted so it never points at a removed
            // exercise.
            if (_selectedSessionExerciseId.value == sessionExerciseId) {
                _selectedSessionExerciseId.value = null
            }
            repo.deleteSessionExercise(sessionExerciseId)
            // No sets gives no suffix. Three sets gives "Removed <name> (3 sets)".
            val setLabel = if (details.sets.isEmpty()) "" else " (${details.sets.size} sets)"
            postUndoToast("Removed ${details.exercise.name}$setLabel") {
                viewModelScope.launch {
                    restoreSessionExercise(details, sessionExerciseId)
                }
            }
        }
    }

    fun refreshUsageStats() {
        viewModelScope.launch {
            // Stats follow the active session's location, or the selected home location if no
            // session is active. Both may be null.
            _usageStats.value = repo.getExerciseUsageStats(activeSessionEntity.value?.locationId ?: _selectedHomeLocationId.value)
        }
    }

    /**
     * This runs synchronously on the latest snapshots. Before the first emission the exercise list
     * is empty.
     */
    fun searchExercises(query: String): List<ExerciseSearchResult> {
        return FuzzyExerciseMatcher.search(
            query = query,
            exercises = exercises.value,
            usageStats = _usageStats.value
        )
    }

    fun createExerciseOnly(name: String, type: ExerciseType, onCreated: (ExerciseEntity) -> Unit) {
        viewModelScope.launch {
            // New exercises take the global default rest at creation time.
            val restSeconds = prefs.timerPrefs.value.globalDefaultRestSeconds
            val exercise = repo.createOrGetExercise(name, type, restSeconds)
            onCreated(exercise)
        }
    }

    fun selectOrCreateExercise(
        name: String,
        type: ExerciseType,
        existingExercise: ExerciseEntity? = null,
        routineItemId: String? = null
    ) {
        // Without an active session this does nothing.
        val session = activeSessionEntity.value ?: return
        viewModelScope.launch {
            selectOrCreateExerciseSlot(existingExercise, name, type, session, routineItemId)
        }
    }

    fun startRoutineExerciseSlot(item: RoutineItemEntity) {
        val session = activeSessionEntity.value ?: return
        // Routine items with no exercise are ignored.
        val exerciseId = item.exerciseId ?: return
        viewModelScope.launch {
            val sessionExercise = repo.addOrSelectExerciseInSession(
                sessionId = session.id,
                exerciseId = exerciseId,
                routineItemId = item.id
            )
            _selectedSessionExerciseId.value = sessionExercise.id
        }
    }

    fun saveRoutine(
        existingId: String?,
        name: String,
        kind: RoutineKind,
        scheduledDaysMask: Int,
        targetPerWeek: Int,
        targetDistanceMiles: Double?,
        targetDurationMinutes: Int?,
        targetPaceSecondsPerMile: Int?,
        items: List<RoutineItemEntity>,
        onSaved: (RoutineEntity) -> Unit
    ) {
        viewModelScope.launch {
            val saved = repo.saveRoutineEntity(
                existingId = existingId,
                name = name,
                kind = kind,
                scheduledDaysMask = scheduledDaysMask,
                targetPerWeek = targetPerWeek,
                targetDistanceMiles = targetDistanceMiles,
                targetDurationMinutes = targetDurationMinutes,
                targetPaceSecondsPerMile = targetPaceSecondsPerMile,
                items = items
            )
            // onSaved runs only after the repository save returns, with the stored entity.
            onSaved(saved)
        }
    }

    fun deleteRoutine(details: RoutineWithItems) {
        viewModelScope.launch {
            // A specific home selection pointing at this routine falls back to auto before the
            // delete, so it never names a routine that is being removed.
            val specific = _homeRoutineSelection.value as? HomeRoutineSelection.Specific
            if (specific?.routineId == details.routine.id) {
                _homeRoutineSelection.value = HomeRoutineSelection.AutoRecommended
            }
            repo.deleteRoutine(details.routine)
            // The undo callback is not a coroutine, so it launches its own. It restores from the
            // captured details, including the items.
            postUndoToast("Deleted routine “${details.routine.name}”") {
                viewModelScope.launch {
                    restoreRoutine(details)
                }
            }
        }
    }

    fun reorderRoutines(orderedRoutineIds: List<String>) {
        viewModelScope.launch { repo.reorderRoutines(orderedRoutineIds) }
    }


    fun createRoutineFromSession(
        details: WorkoutSessionWithDetails,
        routineName: String,
        onSaved: (RoutineEntity) -> Unit = {}
    ) {
        viewModelScope.launch {
            createRoutineFromSessionSuspend(details, routineName, onSaved)
        }
    }

    fun saveSessionAsRoutine(details: WorkoutSessionWithDetails, name: String) {
        val trimmed = name.trim()
        // A blank name saves nothing, and the trimmed name is what gets stored.
        if (trimmed.isBlank()) return
        viewModelScope.launch {
            saveSessionAsRoutineCopy(details, trimmed)
        }
    }

    fun selectExistingSessionExercise(sessionExerciseId: String) {
        _selectedSessionExerciseId.value = sessionExerciseId
    }

    fun updateWeight(newWeight: Double?) {
        // With no active input, edits are ignored.
        val current = _activeInput.value ?: return
        // Negative weights become 0, and null clears the field.
        _activeInput.value = current.copy(rawWeightLbs = newWeight?.coerceAtLeast(0.0))
        syncNotificationTemplate()
    }

    fun stepWeight(direction: Int) {
        val current = _activeInput.value ?: return
        val base = current.rawWeightLbs ?: 0.0
        // A null weight steps from 0. For example, 45.0 with step 2.5 and direction -1 gives 42.5,
        // and the result never drops below 0.
        val next = (base + (direction * current.weightStep)).coerceAtLeast(0.0)
        _activeInput.value = current.copy(rawWeightLbs = next)
        syncNotificationTemplate()
    }

    fun cycleWeightStep() {
        val current = _activeInput.value ?: return
        val steps = listOf(2.5, 5.0, 10.0, 15.0)
        // An unknown step gives -1 here, so the cycle restarts at the first step.
        val currentIndex = steps.indexOfFirst { it == current.weightStep }
        // The modulo wraps the last step back to the first, so 15.0 goes to 2.5.
        val nextStep = steps[(currentIndex + 1) % steps.size]
        _activeInput.value = current.copy(weightStep = nextStep)
        // The new step is persisted to the equipment profile, so it carries beyond this input.
        persistEquipmentProfile(weightStep = nextStep)
    }

    fun updateReps(newReps: Int?) {
        val current = _activeInput.value ?: return
        _activeInput.value = current.copy(reps = newReps?.coerceAtLeast(0))
        syncNotificationTemplate()
    }

    fun stepReps(direction: Int) {
        val current = _activeInput.value ?: return
        // Null reps step from 0, so stepping down at 0 stays at 0.
        val next = ((current.reps ?: 0) + direction).coerceAtLeast(0)
        _activeInput.value = current.copy(reps = next)
        syncNotificationTemplate()
    }

    fun updateDistance(miles: Double?) {
        val current = _activeInput.value ?: return
        _activeInput.value = current.copy(distanceMiles = miles?.coerceAtLeast(0.0))
        syncNotificationTemplate()
    }

    /** Steps the distance by [deltaMiles], truncated to two decimals and kept at zero or above. */
    fun stepDistance(deltaMiles: Double) {
        val current = _activeInput.value ?: return
        val nextRaw = (current.distanceMiles ?: 0.0) + deltaMiles
        // toInt truncates toward zero rather than rounding, so 1.237 miles becomes 1.23. A
        // negative sum truncates toward zero and is then raised to 0.
        // A tiny tolerance first absorbs floating error, so 4.35 + 0.1 gives 4.45.
        val next = (nextRaw * 100.0 + 1e-6).toInt() / 100.0
        _activeInput.value = current.copy(distanceMiles = next.coerceAtLeast(0.0))
        syncNotificationTemplate()
    }

    fun updateDurationMinutes(mins: Double?) {
        val current = _activeInput.value ?: return
        _activeInput.value = current.copy(durationMinutes = mins?.coerceAtLeast(0.0))
        syncNotificationTemplate()
    }

    fun stepDurationMinutes(deltaMins: Double) {
        val current = _activeInput.value ?: return
        val base = current.durationMinutes ?: 0.0
        _activeInput.value = current.copy(durationMinutes = (base + deltaMins).coerceAtLeast(0.0))
        syncNotificationTemplate()
    }

    fun toggleCardioIntervalRest(enabled: Boolean) {
        val current = _activeInput.value ?: return
        _activeInput.value = current.copy(cardioIntervalRestEnabled = enabled)
    }

    fun updateRestSeconds(seconds: Int) {
        val current = _activeInput.value ?: return
        // Rest is kept within 15 to 600 seconds, so 700 becomes 600. The clamped value is both
        // shown and stored as the exercise default.
        val next = seconds.coerceIn(15, 600)
        _activeInput.value = current.copy(restSeconds = next)
        viewModelScope.launch {
            repo.updateExerciseDefaultRest(current.exercise.id, next)
        }
        syncNotificationTemplate()
    }

    fun applyGhostHint() {
        val current = _activeInput.value ?: return
        val hint = current.suggestion?.ghostHint ?: return
        // Each hinted field replaces the current value only when the hint has it, so a partial
        // hint leaves other fields unchanged.
        val nextLbs = hint.rawWeightLbs ?: current.rawWeightLbs
        val nextReps = hint.reps ?: current.reps
        val nextMiles = hint.distanceMiles ?: current.distanceMiles
        // The hint holds seconds and the input holds minutes, so 90 seconds becomes 1.5 minutes.
        val nextMins = hint.durationSeconds?.let { it / 60.0 } ?: current.durationMinutes
        _activeInput.value = current.copy(
            rawWeightLbs = nextLbs,
            reps = nextReps,
            distanceMiles = nextMiles,
            durationMinutes = nextMins
        )
        syncNotificationTemplate()
    }

    fun applySetFromLastSession(prevSet: SetEntryEntity) {
        val current = _activeInput.value ?: return
        // Each field falls back to the current value when the previous set lacks it. Stored
        // seconds become minutes, so 90 s gives 1.5.
        _activeInput.value = current.copy(
            rawWeightLbs = prevSet.rawWeightLbs ?: current.rawWeightLbs,
            reps = prevSet.reps ?: current.reps,
            distanceMiles = prevSet.distanceMiles ?: current.distanceMiles,
            durationMinutes = prevSet.durationSeconds?.let { it / 60.0 } ?: current.durationMinutes
        )
        syncNotificationTemplate()
    }

    fun saveNote(text: String, pinned: Boolean, moveFromOtherSlot: Boolean = false) {
        val active = _activeInput.value ?: return
        val trimmed = text.trim()
        viewModelScope.launch {
            saveNoteUpdate(pinned, active, trimmed, moveFromOtherSlot)
        }
    }

    fun saveMachineSettings(settings: List<MachineSetting>) {
        persistEquipmentProfile(machineSettings = settings)
    }

    fun dismissCurrentAnomaly() {
        // Nothing happens without a session exercise id. Adding an id already in the set leaves it
        // unchanged.
        _activeInput.value?.sessionExerciseId?.let { id ->
            _dismissedAnomalySessionExerciseIds.value = _dismissedAnomalySessionExerciseIds.value + id
        }
    }

    fun selectMachineVariant(machineName: String) {
        val active = _activeInput.value ?: return
        val trimmed = machineName.trim()
        viewModelScope.launch {
            repo.updateSessionExerciseMachineName(active.sessionExerciseId, trimmed)
        }
    }

    fun saveMachineCalibration(
        machineName: String,
        relabelPriorUnlabeled: String?,
        multiplier: Double,
        offsetLbs: Double,
        step: Double,
        applyAsGymCableDefault: Boolean
    ) {
        // Nothing is saved without an active input, session details and a session location.
        val active = _activeInput.value ?: return
        val details = activeSessionDetails.value ?: return
        val locationId = details.session.locationId ?: return
        val trimmedName = machineName.trim()

        viewModelScope.launch {
            repo.updateSessionExerciseMachineName(active.sessionExerciseId, trimmedName, relabelPriorUnlabeled)
            // The cable default applies only to CABLE exercises. Any other category saves the
            // multiplier on the machine profile.
            if (applyAsGymCableDefault && active.exercise.equipmentCategory == EquipmentCategory.CABLE) {
                // The gym-wide multiplier carries the scaling, so the machine profile stays neutral.
                repo.updateLocationCableMultiplier(locationId, multiplier)
                repo.saveEquipmentProfile(
                    exerciseId = active.exercise.id,
                    locationId = locationId,
                    machineName = trimmedName,
                    weightMultiplier = 1.0,
                    weightOffsetLbs = offsetLbs,
                    weightStep = step
                )
            } else {
                repo.saveEquipmentProfile(
                    exerciseId = active.exercise.id,
                    locationId = locationId,
                    machineName = trimmedName,
                    weightMultiplier = multiplier,
                    weightOffsetLbs = offsetLbs,
                    weightStep = step
                )
            }
            // Re-saves every set that has a raw weight with the new multiplier and offset. Sets
            // without a raw weight are skipped. The exercise list comes from the details read
            // before the launch.
            val sessionExercise = details.orderedExercises
                .firstOrNull { it.sessionExercise.id == active.sessionExerciseId }
            sessionExercise?.orderedSets?.forEach { set ->
                set.rawWeightLbs?.let { raw ->
                    repo.updateSet(set, raw, set.reps, set.distanceMiles, set.durationSeconds,
                        multiplier, offsetLbs)
                }
            }
        }
    }

    fun updateGymCableMultiplier(locationId: String, multiplier: Double) {
        viewModelScope.launch { repo.updateLocationCableMultiplier(locationId, multiplier) }
    }

    fun resetEquipmentProfileCalibration(profile: EquipmentProfileEntity) {
        viewModelScope.launch {
            resetEquipmentProfileCalibration(profile, this@SetLogViewModel)
        }
    }

    fun saveEquipmentProfile(multiplier: Double, step: Double) {
        val active = _activeInput.value ?: return
        // The input updates at once, before the save finishes.
        _activeInput.value = active.copy(weightStep = step, weightMultiplier = multiplier)
        persistEquipmentProfile(cableMultiplier = multiplier, weightStep = step)
    }

    /**
     * Each argument defaults to null and is passed to the repository as is.
     */
    private fun persistEquipmentProfile(
        cableMultiplier: Double? = null,
        cableOffsetLbs: Double? = null,
        weightStep: Double? = null,
        machineSettings: List<MachineSetting>? = null
    ) {
        // Returns without saving if there is no active input, session or location.
        val active = _activeInput.value ?: return
        val session = activeSessionEntity.value ?: return
        val locationId = session.locationId ?: return
        viewModelScope.launch {
            val savedProfile = repo.saveEquipmentProfile(
                exerciseId = active.exercise.id, locationId = locationId, machineName = active.machineName,
                weightMultiplier = cableMultiplier, weightOffsetLbs = cableOffsetLbs, weightStep = weightStep, settings = machineSettings
            )
            // Reads the input again after the save, so edits made meanwhile are kept. If the input
            // became null, it stays null. The step comes from the saved profile, not the argument.
            _activeInput.value = _activeInput.value?.copy(
                weightStep = savedProfile.weightStep, profile = savedProfile
            )
        }
    }

    fun logCurrentSet(startRestAfter: Boolean, finishExerciseAfter: Boolean = false) {
        val input = _activeInput.value ?: return
        if (!input.canLog) return
        val session = activeSessionEntity.value ?: return
        // The snapshot is captured before the coroutine starts, so the IN_SET check further down
        // sees the phase at tap time, even if finishCurrentExercise has since stopped the timer.
        val snapshot = timerSnapshot.value
        val nowMs = System.currentTimeMillis()
        // An overdue rest means the set began when the rest ran out.
        val setStartedWallMs: Long? = when (snapshot.phase) {
            TimerPhase.IN_SET -> snapshot.setStartedWallMs
            TimerPhase.RESTING -> if (snapshot.isOverdue) snapshot.restEndedWallMs else null
            else -> null
        }
        viewModelScope.launch {
            logCurrentSet(input, setStartedWallMs, nowMs, this@SetLogViewModel, session, startRestAfter, finishExerciseAfter, snapshot)
        }
    }

    fun finishCurrentExercise() {
        val snapshot = timerSnapshot.value
        // Only an active rest or set is stopped; other phases leave the service alone.
        if (snapshot.phase == TimerPhase.RESTING || snapshot.phase == TimerPhase.IN_SET) {
            RestTimerService.skipRest(app)
        }
        val activeId = _activeInput.value?.sessionExerciseId
            ?: _selectedSessionExerciseId.value?.takeIf { it != SELECTION_NONE }
        // The entry is resolved before the input and selection below are cleared, because its id
        // is read from that state.
        val activeEntry = activeId?.let { id ->
            activeSessionDetails.value?.orderedExercises?.firstOrNull { it.sessionExercise.id == id }
        }
        _selectedSessionExerciseId.value = SELECTION_NONE
        _activeInput.value = null
        // An exercise finished without any logged sets is dropped from the session.
        if (activeEntry != null && activeEntry.sets.isEmpty()) {
            viewModelScope.launch { repo.deleteSessionExercise(activeEntry.sessionExercise.id) }
        }
    }

    fun undoLastLoggedSet() {
        val target = _lastLoggedSetForUndo.value ?: return
        // The undo slot is cleared before the delete is launched, so a second tap cannot delete
        // the same set twice; undo covers only the most recent set.
        _lastLoggedSetForUndo.value = null
        viewModelScope.launch { repo.deleteSet(target) }
    }

    fun dismissUndo() {
        _lastLoggedSetForUndo.value = null
    }

    fun updateExistingSet(
        set: SetEntryEntity,
        rawWeightLbs: Double?,
        reps: Int?,
        distanceMiles: Double?,
        durationSeconds: Int?,
        note: String? = null
    ) {
        // Multiplier and offset are the edited set's own: the active input's when it is that set's
        // exercise, else the calibration logSet gives that exercise at its session's gym.
        val input = _activeInput.value?.takeIf { it.sessionExerciseId == set.sessionExerciseId }
        viewModelScope.launch {
            val (multiplier, offset) = input?.let { it.weightMultiplier to it.weightOffsetLbs }
                ?: repo.resolveSetCalibration(set)
            repo.updateSet(set, rawWeightLbs, reps, distanceMiles, durationSeconds, multiplier, offset, note)
        }
    }

    fun deleteExistingSet(set: SetEntryEntity) {
        viewModelScope.launch { repo.deleteSet(set) }
    }

    // --- Timer ---

    fun startSetTimer() {
        // The notification template is refreshed first so the set timer shows the current
        // exercise.
        syncNotificationTemplate()
        val session = activeSessionEntity.value
        val input = _activeInput.value
        if (session != null) {
            val nowMs = System.currentTimeMillis()
            viewModelScope.launch { anchorSessionStartIfFirstWork(session, nowMs) }
        }
        // The set timer starts even with no session; the session id and location are then null.
        RestTimerService.startSet(
            context = app,
            sessionId = session?.id,
            locationName = session?.locationNameSnapshot,
            targetRestSeconds = input?.restSeconds
        )
    }

    fun adjustRestTimer(deltaSeconds: Int) = RestTimerService.adjustRest(app, deltaSeconds)
    fun skipRestTimer() = RestTimerService.skipRest(app)

    /** Sync the notification template to the current exercise without clearing the timer. */
    internal fun syncNotificationTemplate() {
        // With no input or session, the previously stored template is kept unchanged.
        val input = _activeInput.value ?: return
        val session = activeSessionEntity.value ?: return
        RestTimerStateHolder.updateTemplate(
            when (input.exercise.type) {
                ExerciseType.WEIGHTED, ExerciseType.ASSISTED -> ActiveSetTemplate(
                    sessionId = session.id,
                    sessionExerciseId = input.sessionExerciseId,
                    exerciseId = input.exercise.id,
                    exerciseName = input.exercise.name,
                    exerciseType = input.exercise.type,
                    rawWeightLbs = input.rawWeightLbs,
                    reps = input.reps,
                    distanceMiles = null,
                    durationSeconds = null,
                    restTargetSeconds = input.restSeconds
                )
                // Bodyweight sets carry reps but no weight.
                ExerciseType.BODYWEIGHT -> ActiveSetTemplate(
                    sessionId = session.id,
                    sessionExerciseId = input.sessionExerciseId,
                    exerciseId = input.exercise.id,
                    exerciseName = input.exercise.name,
                    exerciseType = input.exercise.type,
                    rawWeightLbs = null,
                    reps = input.reps,
                    distanceMiles = null,
                    durationSeconds = null,
                    restTargetSeconds = input.restSeconds
                )
                // Cardio sets carry distance and duration only; minutes are truncated to whole
                // seconds as when logging.
                ExerciseType.CARDIO -> ActiveSetTemplate(
                    sessionId = session.id,
                    sessionExerciseId = input.sessionExerciseId,
                    exerciseId = input.exercise.id,
                    exerciseName = input.exercise.name,
                    exerciseType = input.exercise.type,
                    rawWeightLbs = null,
                    reps = null,
                    distanceMiles = input.distanceMiles,
                    durationSeconds = input.durationMinutes?.let { (it * 60).toInt() },
                    restTargetSeconds = input.restSeconds
                )
            }
        )
    }

    // --- Exercise history ---

    fun openExerciseHistory(exercise: ExerciseEntity) {
        _historySheetExercise.value = exercise
        viewModelScope.launch {
            _historySheetItems.value = repo.getExerciseHistory(exercise.id)
        }
    }

    fun closeExerciseHistory() {
        _historySheetExercise.value = null
    }

    // --- Gym Detection ---

    internal fun maybeNotifyRecoveredWorkouts(gymName: String, recoveredCount: Int) {
        // No toast when nothing was matched; the word is singular only for exactly one workout.
        if (recoveredCount > 0) {
            postUndoToast(
                "Matched $recoveredCount past ${if (recoveredCount == 1) "workout" else "workouts"} to $gymName",
                null
            )
        }
    }

    fun addOrUpdateGym(
        name: String,
        useCurrentGps: Boolean,
        explicitCoordinates: Coordinates?,
        radiusMeters: Float = 200f,
        existingId: String? = null,
        onSaved: (LocationEntity) -> Unit
    ) {
        viewModelScope.launch {
            // The radius is clamped to 25..500 m on this path, so 10 becomes 25 and 900
            // becomes 500. updateGymRadius passes its value through unclamped.
            addOrUpdateGymSuspend(explicitCoordinates, useCurrentGps, name, radiusMeters.coerceIn(25f, 500f), existingId, onSaved)
        }
    }

    /**
     * Pins current GPS as the lat/lng of an existing saved gym.
     * Reports false to [onResult] when no fix was available.
     */
    fun pinCurrentGpsToGym(location: LocationEntity, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            val coords = LocationInferenceHelper.getFreshPinCoordinates(app)
            // When there is no fix, nothing is written and inference is not refreshed.
            if (coords == null) {
                onResult(false)
                return@launch
            }
            val recovered = repo.updateLocationCoordinatesAndRecover(
                location = location,
                lat = coords.latitude,
                lon = coords.longitude,
                radiusMeters = location.radiusMeters
            )
            maybeNotifyRecoveredWorkouts(location.name, recovered)
            refreshGpsInference(force = true)
            onResult(true)
        }
    }

    /**
     * Moves an existing saved gym to explicit coordinates, or clears them when
     * [coordinates] is null.
     */
    fun setGymCoordinates(location: LocationEntity, coordinates: Coordinates?) {
        viewModelScope.launch {
            val recovered = repo.updateLocationCoordinatesAndRecover(
                location = location,
                lat = coordinates?.latitude,
                lon = coordinates?.longitude,
                radiusMeters = location.radiusMeters
            )
            maybeNotifyRecoveredWorkouts(location.name, recovered)
            refreshGpsInference(force = false)
        }
    }

    /**
     * This suspends, so callers must invoke it from a coroutine.
     */
    suspend fun geocodeAddress(query: String): List<GeocodedPlace> =
        LocationInferenceHelper.geocodeAddress(app, query)

    fun updateGymRadius(location: LocationEntity, radiusMeters: Float) {
        viewModelScope.launch {
            val recovered = repo.updateLocationCoordinatesAndRecover(
                location = location,
                lat = location.latitude,
                lon = location.longitude,
                radiusMeters = radiusMeters
            )
            maybeNotifyRecoveredWorkouts(location.name, recovered)
            refreshGpsInference(force = false)
        }
    }

    fun deleteGym(location: LocationEntity) {
        viewModelScope.launch {
            repo.deleteLocation(location)
            // The selection is cleared so it cannot keep pointing at a deleted gym.
            if (_selectedHomeLocationId.value == location.id) {
                _selectedHomeLocationId.value = null
            }
            refreshGpsInference()
        }
    }


    fun setGlobalDefaultRest(seconds: Int) {
        prefs.setGlobalDefaultRest(seconds)
    }

    fun setOverdueNudgeEnabled(enabled: Boolean) {
        prefs.setOverdueNudgeEnabled(enabled)
    }

    /**
     * Migrates old RoutineEntity.targetPerWeek values into WeeklyGoal entries.
     * Routines with routineKind == RUN map to RUNS_PER_WEEK; others to ROUTINE_PER_WEEK.
     * Does nothing once the preferences report the goals as migrated.
     */
    private suspend fun migrateLegacyRoutineGoalsIfNeeded() {
        // Migration runs at most once, gated by the preferences flag.
        if (prefs.hasMigratedWeeklyGoals()) return
        val allRoutines = repo.getAllRoutines()
        val migratedGoals = allRoutines
            .filter { it.targetPerWeek > 0 }
            .map { routine ->
                if (routine.routineKind == RoutineKind.RUN) {
                    // Run goals carry no routineId, so all migrated run routines share one (type,
                    // routineId) key.
                    WeeklyGoal(
                        type = WeeklyGoalType.RUNS_PER_WEEK,
                        label = routine.name,
                        target = routine.targetPerWeek.toDouble(),
                    )
                } else {
                    WeeklyGoal(
                        type = WeeklyGoalType.ROUTINE_PER_WEEK,
                        label = routine.name,
                        target = routine.targetPerWeek.toDouble(),
                        routineId = routine.id,
                    )
                }
            }
        // When there are no goals to write, the migrated flag is set directly so the check above
        // returns early next time.
        if (migratedGoals.isNotEmpty()) {
            prefs.setWeeklyGoals(migratedGoals)
        } else {
            prefs.markWeeklyGoalsMigrated()
        }
    }

    fun addWeeklyGoal(goal: WeeklyGoal) {
        val current = prefs.weeklyGoals.value
        // Goals are deduplicated by (type, routineId).
        val existingIndex = current.indexOfFirst { g ->
            g.type == goal.type && g.routineId == goal.routineId
        }
        val updated = if (existingIndex >= 0) {
            val mutable = current.toMutableList()
            // On a match only the label and target are replaced. The existing goal's id and other
            // fields are kept.
            mutable[existingIndex] = mutable[existingIndex].copy(label = goal.label, target = goal.target)
            mutable
        } else {
            current + goal
        }
        prefs.setWeeklyGoals(updated)
    }

    /** Update just the target of an existing goal (inline edit). */
    fun updateWeeklyGoalTarget(goalId: String, newTarget: Double) {
        val current = prefs.weeklyGoals.value
        // An unknown goalId leaves the list unchanged, but the list is still written back.
        val updated = current.map { g ->
            if (g.id == goalId) g.copy(target = newTarget) else g
        }
        prefs.setWeeklyGoals(updated)
    }

    fun deleteWeeklyGoal(goalId: String) {
        val current = prefs.weeklyGoals.value
        // An unknown id returns without writing or offering an undo.
        val removed = current.find { it.id == goalId } ?: return
        prefs.setWeeklyGoals(current.filterNot { it.id == goalId })
        // Offer an undo that restores the previous goal list.
        postUndoToast("Removed ${removed.label} goal") {
            // The undo restores the snapshot taken before removal. Any goal changes made after the
            // delete are overwritten.
            prefs.setWeeklyGoals(current)
        }
    }

    /**
     * Plays a single rest-complete chime to test audio ducking.
     */
    fun testAudioDuckingChime() {
        viewModelScope.launch {
            chimePlayer.playRestCompleteChime(vibrate = true)
        }
    }

    /**
     * Parses [rawText] into an in-memory preview without persisting anything.
     */
    fun parsePlainTextPreview(rawText: String): List<ParsedWorkoutSession> =
        PlainTextLogCodec.parse(rawText)

    /**
     * Parses and imports [rawText]; [onDone] receives a summary of the import.
     */
    fun importPlainText(rawText: String, onDone: (PlainTextImportSummary) -> Unit) {
        viewModelScope.launch {
            runPlainTextImport(rawText, onDone)
        }
    }

    suspend fun exportPlainText(days: Int?): String = importExport.exportPlainText(days)

    suspend fun exportJsonBackup(): String =
        importExport.exportJsonBackup(prefs.weeklyGoals.value)

    suspend fun restoreJsonBackup(rawJson: String): com.exercise.setlog.domain.SetLogBackupV1 {
        val restored = importExport.restoreJsonBackup(rawJson)
        // An empty goal list keeps the current goals rather than clearing them.
        if (restored.weeklyGoals.isNotEmpty()) {
            prefs.setWeeklyGoals(restored.weeklyGoals)
        }
        refreshUsageStats()
        refreshGpsInference(force = false)
        return restored
    }

    fun buildLlmImportPrompt(): String {
        // Most-used exercises come first. Exercises with no stats count as 0.
        val names = exercises.value
            .sortedByDescending { usageStats.value[it.id]?.totalCount ?: 0 }
            .map { it.name }
        val knownLocationNames = locations.value.map { it.name }
        return SetLogImportCodec.buildLlmImportPrompt(names, knownLocationNames)
    }

    // Keeps a backup of the current data so the next import can be undone; failures are ignored.
    private suspend fun savePreImportSnapshot() {
        // A failed snapshot never blocks the import.
        runCatching {
            val goals = prefs.weeklyGoals.value
            val json = importExport.exportJsonBackup(goals)
            preImportBackupFile.writeText(json)
            _hasUndoableImport.value = true
        }
    }

    fun mergeImportJson(rawJson: String, onResult: (String) -> Unit) {
        viewModelScope.launch {
            runCatching {
                // Taken before merging so undo returns to the pre-import state. Each import
                // overwrites it, so only the latest import can be undone.
                savePreImportSnapshot()
                val summary = importExport.mergeJson(rawJson)
                refreshUsageStats()
                refreshGpsInference(force = false)
                val parts = mutableListOf<String>()
                if (summary.sessionsAdded > 0) {
                    parts += "${summary.sessionsAdded} workouts (${summary.setsAdded} sets)"
                }
                if (summary.runsAdded > 0) parts += "${summary.runsAdded} runs"
                if (summary.profilesMerged > 0) parts += "${summary.profilesMerged} profiles"
                val skipped = summary.sessionsSkippedDuplicates + summary.runsSkippedDuplicates
                // For 2 sessions, 10 sets, 1 run and 3 skipped duplicates this gives "Imported 2
                // workouts (10 sets), 1 runs (3 duplicates skipped)".
                buildString {
                    if (parts.isEmpty()) {
                        append("Nothing new to import")
                    } else {
                        append("Imported ")
                        append(parts.joinToString(", "))
                    }
                    if (skipped > 0) append(" ($skipped duplicates skipped)")
                }
            }.onSuccess { onResult(it) }
                .onFailure { onResult("Import failed: ${it.message ?: "invalid JSON"}") }
        }
    }

    fun importGpxContents(gpxTexts: List<String>, onResult: (String) -> Unit) {
        // An empty list returns at once: no snapshot, no callback.
        if (gpxTexts.isEmpty()) return
        viewModelScope.launch {
            runCatching {
                savePreImportSnapshot()
                val (added, skipped) = importExport.importGpxRuns(gpxTexts)
                val noun = if (added == 1) "run" else "runs"
                when {
                    added > 0 && skipped > 0 -> "Imported $added $noun ($skipped skipped)"
                    added > 0 -> "Imported $added $noun from GPX"
                    else -> "No new runs found ($skipped skipped)"
                }
            }.onSuccess { onResult(it) }
                .onFailure { onResult("GPX import failed: ${it.message ?: "invalid file"}") }
        }
    }

    fun undoLastImport(onResult: (String) -> Unit) {
        viewModelScope.launch {
            runCatching {
                // Undo needs the file on disk, so a missing file also clears the flag in case it
                // was stale.
                if (!preImportBackupFile.exists()) {
                    onResult("No previous import snapshot to undo.")
                    _hasUndoableImport.value = false
                    // Leaving the whole coroutine skips onSuccess, so onResult runs only once
                    // here.
                    return@launch
                }
                val json = preImportBackupFile.readText()
                val restored = importExport.restoreJsonBackup(json)
                if (restored.weeklyGoals.isNotEmpty()) {
                    prefs.setWeeklyGoals(restored.weeklyGoals)
                }
                // Deleted only after a successful restore. If the restore throws, the snapshot
                // stays for another try. After success, a second undo finds nothing.
                preImportBackupFile.delete()
                _hasUndoableImport.value = false
                refreshUsageStats()
                refreshGpsInference(force = false)
                "Undid last import"
            }.onSuccess { onResult(it) }
                .onFailure { onResult("Undo failed: ${it.message ?: "error"}") }
        }
    }

    fun setOutdoorRunGoal(goal: RoutineEntity?) { _activeOutdoorRunGoal.value = goal }

    fun launchOutdoorRunFromActiveWorkout(
        goal: RoutineEntity?,
        autoStart: Boolean = true,
        onReady: (Boolean) -> Unit
    ) {
        _activeOutdoorRunGoal.value = goal
        fun startIfRequested() {
            if (autoStart && runTrackerSnapshot.value.phase == RunTrackingPhase.IDLE) {
                refreshLocationPermissionState()
                if (_hasFineLocationPermission.value) startOutdoorRun() else pendingAutoStartOutdoorRun = true
            }
        }

        // A workout without any logged sets is discarded before switching to the outdoor run.
        val session = activeSessionDetails.value
        // onReady(true) tells the caller the empty session was deleted. The timer and selection
        // are cleared before deletion.
        if (session != null && session.exercises.sumOf { it.sets.size } == 0) {
            viewModelScope.launch {
                RestTimerService.stopWorkout(app)
                workoutTimerAnchoredSessionId = null
                _selectedSessionExerciseId.value = null
                _activeInput.value = null
                repo.deleteSession(session.session)
                startIfRequested()
                onReady(true)
            }
            return
        }

        startIfRequested()
        onReady(false)
    }

    fun startOutdoorRun() {
        refreshLocationPermissionState()
        if (!_hasFineLocationPermission.value) {
            // The pending flag records the start request so it can be retried once fine location
            // is granted.
            pendingAutoStartOutdoorRun = true
            return
        }
        pendingAutoStartOutdoorRun = false
        if (runTrackerSnapshot.value.phase != RunTrackingPhase.IDLE) return
        val now = System.currentTimeMillis()
        // A fix up to 20 s old with accuracy null or at most 25 m is reused. Its timestamp is
        // reset to now, and a fix stamped in the future counts as age 0.
        val warmLocation = GpsWarmupManager.warmLocation.value
        val warmAccuracy = GpsWarmupManager.warmAccuracyMeters.value
        // Reuse a recent, accurate enough warm-up fix as the starting point.
        val usableWarmLocation = warmLocation
            ?.takeIf { (now - it.timestampMs).coerceAtLeast(0L) <= 20_000L }
            ?.takeIf { warmAccuracy == null || warmAccuracy <= 25f }
            ?.let { it.copy(timestampMs = now) }

        RunTrackerStateHolder.markStarting(usableWarmLocation, warmAccuracy)
        RunTrackerService.start(app)
    }

    fun pauseOutdoorRun() { RunTrackerService.pause(app) }
    fun resumeOutdoorRun() { RunTrackerService.resume(app) }
    fun discardOutdoorRun() {
        pendingAutoStartOutdoorRun = false
        _activeOutdoorRunGoal.value = null
        RunTrackerService.stop(app)
    }

    fun finishAndSaveOutdoorRun(onSaved: (String) -> Unit) {
        // The snapshot and goal are read before the service is stopped, so the save uses the
        // values from when finish was requested. The goal is cleared at once, so a second call
        // sees no goal.
        val snapshot = runTrackerSnapshot.value
        val goal = _activeOutdoorRunGoal.value
        _activeOutdoorRunGoal.value = null
        val endTime = System.currentTimeMillis()
        // If the tracker has no positive start time, the start is taken from moving time. For
        // example, 600 moving seconds gives a start 600,000 ms before the end, so paused time is
        // not counted.
        val startTime = snapshot.startedAtMs.takeIf { it > 0 } ?: (endTime - snapshot.movingDurationSeconds * 1000L)
        RunTrackerService.stop(app)
        viewModelScope.launch {
            saveFinishedRun(snapshot, startTime, endTime, goal, onSaved)
        }
    }

    fun logRichTreadmillRun(
        distanceMiles: Double,
        durationSeconds: Int,
        avgInclinePercent: Double?,
        avgHeartRateBpm: Int?,
        peakSpeedMph: Double?,
        calories: Int?
    ) {
        val cur = _activeInput.value ?: return
        val session = activeSessionEntity.value ?: return
        val now = System.currentTimeMillis()
        // For example, 1800 s puts the start 30 minutes before now. A non-positive duration starts
        // and ends at now.
        val startTime = if (durationSeconds > 0) now - durationSeconds * 1000L else now
        viewModelScope.launch {
            anchorSessionStartIfFirstWork(session, startTime)
            val set = repo.logSet(
                sessionId = session.id,
                sessionExerciseId = cur.sessionExerciseId,
                rawWeightLbs = null,
                reps = null,
                distanceMiles = distanceMiles.takeIf { it > 0 },
                durationSeconds = durationSeconds.takeIf { it > 0 },
                restTargetSeconds = null,
                startedAt = startTime,
                completedAt = now
            )

            // Health Connect heart rate is read only when no average was entered. first is used as
            // the average and second as the peak.
            val hc = if (avgHeartRateBpm == null && _healthConnectStatus.value.permissionsGranted) {
                HealthConnectManager.readHeartRateForWindow(app, startTime, now)
            } else null

            var record = RunRecordEntity(
                sessionId = session.id,
                setEntryId = set.id,
                isOutdoor = false,
                title = cur.exercise.name + " · " + session.locationNameSnapshot.ifBlank { "Treadmill" },
                startedAt = startTime,
                finishedAt = now,
                movingDurationSeconds = durationSeconds,
                distanceMiles = distanceMiles,
                elevationGainFeet = RunMetricsEngine.virtualTreadmillElevationFeet(distanceMiles, avgInclinePercent),
                avgInclinePercent = avgInclinePercent,
                avgHeartRateBpm = avgHeartRateBpm ?: hc?.first,
                maxHeartRateBpm = hc?.second,
                peakSpeedMph = peakSpeedMph,
                calories = calories,
                source = "setlog_treadmill",
                updatedAt = now
            )
            // A cached status without permission is checked again, because access may have been
            // granted since.
            val healthConnectStatus = if (_healthConnectStatus.value.permissionsGranted) {
                _healthConnectStatus.value
            } else {
                HealthConnectManager.getStatus(app)
            }
            if (healthConnectStatus.permissionsGranted) {
                HealthConnectManager.exportRun(app, record)?.let { exportId ->
                    record = record.copy(healthConnectRecordId = exportId)
                }
            }
            repo.saveRunRecord(record)
            // The active input keeps the logged distance and minutes. For example, 1800 s
            // becomes 30.0.
            _activeInput.value = _activeInput.value?.copy(distanceMiles = distanceMiles.takeIf { it > 0 }, durationMinutes = durationSeconds.takeIf { it > 0 }?.let { it / 60.0 })
        }
    }

    fun renameRunRecord(record: RunRecordEntity, newTitle: String) {
        // Trimmed before the blank check, so whitespace-only titles are ignored and saved titles
        // carry no outer spaces.
        val clean = newTitle.trim()
        if (clean.isBlank()) return
        viewModelScope.launch {
            repo.saveRunRecord(record.copy(title = clean, updatedAt = System.currentTimeMillis()))
        }
    }

    fun deleteRunRecord(record: RunRecordEntity) {
        viewModelScope.launch {
            deleteRunRecordSuspend(record)
        }
    }

    fun refreshHealthConnectStatus() {
        viewModelScope.launch {
            _healthConnectStatus.value = HealthConnectManager.getStatus(app)
        }
    }

    fun syncHealthConnectIfConnected(force: Boolean = false) {
        if (_isHealthConnectSyncing.value) return
        val now = System.currentTimeMillis()
        // Automatic syncs run at most once every 15 minutes unless forced.
        if (!force && lastHealthConnectSyncMs > 0 && now - lastHealthConnectSyncMs < HEALTH_CONNECT_AUTO_SYNC_INTERVAL_MS) return
        viewModelScope.launch {
            val status = HealthConnectManager.getStatus(app)
            _healthConnectStatus.value = status
            // Automatic syncs stay silent when unavailable or not permitted; the status is still
            // published.
            if (!status.available || !status.permissionsGranted) return@launch
            _isHealthConnectSyncing.value = true
            try {
                val (inserted, _) = performHealthConnectRunImport()
                // Set only after the import returns, so an import that throws does not start the
                // 15-minute window.
                lastHealthConnectSyncMs = System.currentTimeMillis()
                if (inserted > 0) postUndoToast("Synced $inserted new ${if (inserted == 1) "run" else "runs"} from Health Connect", null)
            } finally {
                // Cleared in finally so an import that throws cannot leave later syncs blocked.
                _isHealthConnectSyncing.value = false
            }
        }
    }

    fun importRunsFromHealthConnect(onResult: (String) -> Unit) {
        if (_isHealthConnectSyncing.value) return
        viewModelScope.launch {
            val status = HealthConnectManager.getStatus(app)
            _healthConnectStatus.value = status
            if (!status.available) {
                onResult("Health Connect is not available on this device.")
                return@launch
            }
            if (!status.permissionsGranted) {
                onResult("Connect Health Connect first.")
                return@launch
            }
            _isHealthConnectSyncing.value = true
            try {
                // When new runs were inserted, that message wins over the up-to-date count.
                val (inserted, existing) = performHealthConnectRunImport()
                lastHealthConnectSyncMs = System.currentTimeMillis()
                onResult(
                    when {
                        inserted > 0 -> "Synced $inserted new ${if (inserted == 1) "run" else "runs"} from Health Connect"
                        existing > 0 -> "All $existing ${if (existing == 1) "run" else "runs"} up to date"
                        else -> "No recent runs found in Health Connect"
                    }
                )
            } finally {
                _isHealthConnectSyncing.value = false
            }
        }
    }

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

    fun startDesktopCompanion() {
        // Skips a second start while the service reports it is running.
        if (companionState.value.isRunning) return
        DesktopCompanionService.start(app)
    }

    fun stopDesktopCompanion() {
        DesktopCompanionService.stop(app)
    }

    fun setCompanionTailscaleOnly(enabled: Boolean) {
        prefs.setCompanionTailscaleOnly(enabled)
        // Restart a running companion so the new setting takes effect
        if (companionState.value.isRunning) {
            DesktopCompanionService.restart(app)
        }
    }

    fun revokePairedCompanionBrowsers() {
        prefs.revokeAllTrustedCompanionTokens()
        showNotice("Revoked paired browsers")
    }

    fun saveExercisePinnedCues(exerciseId: String, cues: String) {
        viewModelScope.launch {
            // The cues are trimmed but never checked for emptiness, so whitespace-only input is
            // stored as an empty string.
            repo.updateExercisePinnedCues(exerciseId = exerciseId, cues = cues.trim())
        }
    }

    fun replaceExerciseInPastSession(sessionExerciseId: String, newExercise: ExerciseEntity, locationId: String?) {
        viewModelScope.launch {
            repo.replaceSessionExercise(sessionExerciseId, newExercise, locationId)
            // This runs only after the replacement write finishes in the same coroutine, so the
            // stats are computed from the changed session.
            refreshUsageStats()
            showNotice("Changed exercise to ${newExercise.name}")
        }
    }

    fun createAndReplaceExerciseInPastSession(sessionExerciseId: String, name: String, type: ExerciseType, locationId: String?) {
        val trimmed = name.trim()
        // A blank or whitespace-only name returns before any coroutine starts, so no exercise is
        // created and no notice is shown.
        if (trimmed.isEmpty()) return
        viewModelScope.launch {
            val exercise = repo.createOrGetExercise(trimmed, type)
            repo.replaceSessionExercise(sessionExerciseId, exercise, locationId)
            refreshUsageStats()
            showNotice("Changed exercise to ${exercise.name}")
        }
    }

    fun updatePastSessionExerciseNote(sessionExerciseId: String, note: String) {
        viewModelScope.launch {
            // A whitespace-only note is stored as an empty string.
            repo.updateSessionExerciseNote(sessionExerciseId, note.trim())
        }
    }

    fun deleteExerciseFromPastSession(sessionExerciseId: String) {
        viewModelScope.launch {
            repo.deleteSessionExercise(sessionExerciseId)
            refreshUsageStats()
            showNotice("Removed exercise from workout")
        }
    }

    internal data class Quad<A, B, C, D>(val a: A, val b: B, val c: C, val d: D)

    companion object {
        private const val SELECTION_NONE = "__NONE__"
        /**
         * 15 × 60 × 1000 = 900,000 ms, i.e. 15 minutes.
         */
        private const val HEALTH_CONNECT_AUTO_SYNC_INTERVAL_MS = 15L * 60L * 1000L
    }

}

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
    // The zone is read once so every row's label and localDate use the same zone.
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
        runRecords = runs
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
                    key = "session_${session.id}",
                    contentType = when (thumbnailKind) {
                        HomeFeedThumbnailKind.BODY_MAP -> "workout"
                        HomeFeedThumbnailKind.RUN -> "run"
                        HomeFeedThumbnailKind.SWIM -> "swim"
                    },
                    startedAt = session.startedAt,
                    localDate = zoned.toLocalDate(),
                    title = WorkoutSummaryFormatter.inferWorkoutTitle(details),
                    metricsLine = subtitle,
                    locationTag = session.locationNameSnapshot.takeIf { it.isNotBlank() } ?: "Other",
                    dateTimeStr = startedStr,
                    thumbnailKind = thumbnailKind,
                    muscleHeat = muscleHeatMap,
                    routePreview = routePreview,
                    openSessionId = if (isRunWorkout && linkedRun != null) null else session.id,
                    openRunId = if (isRunWorkout && linkedRun != null) linkedRun.id else null,
                    sessionDetails = details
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
                    key = "run_${run.id}",
                    contentType = "run",
                    startedAt = run.startedAt,
                    localDate = zoned.toLocalDate(),
                    title = run.title.ifBlank { if (run.isOutdoor) "Outdoor Run" else "Treadmill Run" },
                    metricsLine = subtitle,
                    locationTag = if (run.isOutdoor) "Outdoor" else "Treadmill",
                    dateTimeStr = startedStr,
                    thumbnailKind = HomeFeedThumbnailKind.RUN,
                    routePreview = RoutePreviewCoords(
                        RunMetricsEngine.extractThumbnailRouteCached(
                            run.id,
                            run.routePointsJson
                        )
                    ),
                    openRunId = run.id,
                    runRecord = run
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
            heatmapData = heatmapData,
            weeklyGoalProgress = weeklyGoalProgress,
            stripChips = goalStripChips,
            routinesById = routinesById
        )
}
