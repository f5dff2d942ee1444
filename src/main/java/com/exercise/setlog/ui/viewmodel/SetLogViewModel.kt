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
import com.exercise.setlog.domain.ImportExportService
import com.exercise.setlog.domain.RoutineRecommendation
import com.exercise.setlog.domain.WeeklyGoal
import com.exercise.setlog.health.HealthConnectStatus
import com.exercise.setlog.location.Coordinates
import com.exercise.setlog.location.LocationMatch
import com.exercise.setlog.running.RunTrackerSnapshot
import com.exercise.setlog.timer.ChimePlayer
import com.exercise.setlog.timer.RestTimerSnapshot
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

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

    private val locations: StateFlow<List<LocationEntity>> = repo.locations
    private val exercises: StateFlow<List<ExerciseEntity>> = repo.exercises
    private val allSessions: StateFlow<List<WorkoutSessionWithDetails>> = repo.allSessions
    private val allEquipmentProfiles: StateFlow<List<EquipmentProfileEntity>> = repo.allEquipmentProfiles
    private val routines: StateFlow<List<RoutineWithItems>> = repo.routines
    private val runRecords: StateFlow<List<RunRecordEntity>> = repo.runRecords
    /**
     * Ticker.clock is combined in so the recommendation is recomputed as time passes, even when no
     * data changes. Until the first combined emission, readers see the PHASE_FALLBACK default.
     */
    private val routineRecommendation: StateFlow<RoutineRecommendation> = combine(prefs.state, routines, runRecords, Ticker.clock) { appPrefs, plans, runs, now ->
        RoutineRecommendationComputer.compute(
            currentPhaseId = appPrefs.currentPhaseId,
            routines = plans,
            runRecords = runs,
            settings = appPrefs.suggestionSettings,
            now = now,
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, RoutineRecommendation(source = SuggestionSource.PHASE_FALLBACK))
    /**
     * Ticker.clock lets the weekly window roll over without any new session or run.
     */
    private val weeklyGoals: StateFlow<List<WeeklyGoal>> = combine(repo.allSessionsFlat, runRecords, Ticker.clock) { sessions, runs, now ->
        WeeklyGoalComputer.compute(sessions, runs, now)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Only sessions with a finishedAt are fed to the home feed, so an in-progress session never
     * appears there. weeklyGoals, by contrast, receives every session.
     */
    private val homeFeedSnapshot: StateFlow<HomeFeedSnapshot> = combine(
        repo.routineProgress,
        runRecords,
        repo.allSessionsFlat,
        Ticker.clock,
    ) { progress, runs, sessions, now ->
        homeFeedSnapshot(
            progress = progress,
            runRecords = runs,
            finishedSessions = sessions.filter { it.finishedAt != null },
            now = now,
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, HomeFeedSnapshot(emptyList()))

    private val runTrackerSnapshot: StateFlow<RunTrackerSnapshot> = app.runTrackerService.snapshot
    private val _activeOutdoorRunGoal = MutableStateFlow<RoutineEntity?>(null)
    private val activeOutdoorRunGoal = _activeOutdoorRunGoal.asStateFlow()
    internal val _healthConnectStatus = MutableStateFlow<HealthConnectStatus>(HealthConnectStatus.UNSUPPORTED)
    private val healthConnectStatus = _healthConnectStatus.asStateFlow()
    private val _isHealthConnectSyncing = MutableStateFlow(false)
    private val isHealthConnectSyncing = _isHealthConnectSyncing.asStateFlow()
    private var lastHealthConnectSyncMs = 0L
    internal val preImportBackupFile = File(application.filesDir, "backups/pre-import.zip")
    /**
     * Seeded from whether the backup file exists on disk, so the undo offer survives the ViewModel
     * being recreated.
     */
    internal val _hasUndoableImport = MutableStateFlow(preImportBackupFile.exists())
    private val hasUndoableImport = _hasUndoableImport.asStateFlow()
    /**
     * Holds a default DesktopCompanionState() until prefs.state first emits.
     */
    private val companionState = prefs.state
        .map { state ->
            DesktopCompanionState(
                enabled = state.companionEnabled,
                autoStart = state.companionAutoStart,
                port = state.companionPort,
                tailscaleOnly = state.companionTailscaleOnly,
            )
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, DesktopCompanionState())
    /**
     * Eagerly started, so the value is current before any collector subscribes.
     */
    private val companionTailscaleOnly = prefs.state
        .map { it.companionTailscaleOnly }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    private val trustedCompanionTokens = prefs.state
        .map { it.companionTrustedTokens }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    /**
     * Starts with an empty location id and the SELECTION_NONE sentinel, so liveSession is first
     * queried with "".
     */
    internal val _homeRoutineSelection = MutableStateFlow(HomeRoutineSelection("", SELECTION_NONE))
    private val homeRoutineSelection = _homeRoutineSelection.asStateFlow()
    /**
     * flatMapLatest drops the previous location's liveSession subscription whenever the selection
     * changes, so a stale location can never overwrite the active session.
     */
    private val activeSessionEntity = homeRoutineSelection
        .flatMapLatest { sel -> repo.liveSession(sel.locationId) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    /**
     * When no session is live, this emits null instead of keeping the last session's details.
     */
    private val activeSessionDetails = activeSessionEntity
        .flatMapLatest { sess -> if (sess != null) repo.sessionWithDetails(sess.id) else flowOf(null) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val timerSnapshot: StateFlow<RestTimerSnapshot> = app.restTimerService.snapshot
    /**
     * Holds default TimerPrefs() until prefs.state first emits.
     */
    private val timerPrefs = prefs.state
        .map { it.timerPrefs }
        .stateIn(viewModelScope, SharingStarted.Eagerly, TimerPrefs())

    private val _hasLocationPermission = MutableStateFlow(false)
    private val hasLocationPermission = _hasLocationPermission.asStateFlow()
    private val _hasFineLocationPermission = MutableStateFlow(false)
    private val hasFineLocationPermission = _hasFineLocationPermission.asStateFlow()
    private val warmGpsLocation: StateFlow<RoutePoint?> = MutableStateFlow<RoutePoint?>(null)
    private val warmGpsAccuracyMeters: StateFlow<Float?> = MutableStateFlow<Float?>(null)
    private val _selectedHomeLocationId = MutableStateFlow("")
    private val selectedHomeLocationId = _selectedHomeLocationId.asStateFlow()
    /**
     * Starts as NO_GPS until a location match is computed.
     */
    private val _gpsMatch = MutableStateFlow(LocationMatch(status = LocationMatchStatus.NO_GPS))
    private val gpsMatch = _gpsMatch.asStateFlow()
    internal val _selectedSessionExerciseId = MutableStateFlow("")
    internal val _activeInput = MutableStateFlow(ActiveExerciseInput())
    private val activeInput = _activeInput.asStateFlow()
    private val _usageStats = MutableStateFlow<Map<String, ExerciseUsageStat>>(emptyMap())
    private val usageStats = _usageStats.asStateFlow()

    /** 最近一次登錄的紀錄（供 Undo） */
    internal val _lastLoggedSetForUndo = MutableStateFlow<SetEntryEntity?>(null)
    private val lastLoggedSetForUndo = _lastLoggedSetForUndo.asStateFlow()

    private var workoutTimerAnchoredSessionId: String? = null
    private var pendingAutoStartOutdoorRun = false
    /** Undo toast 事件。 */
    internal val _undoToastEvent = MutableStateFlow<UndoToastEvent?>(null)
    private val undoToastEvent = _undoToastEvent.asStateFlow()
    private var undoToastAutoHideJob: Job? = null

    /** 歷史記錄 sheet 目前顯示的動作。 */
    private val _historySheetExercise = MutableStateFlow<ExerciseEntity?>(null)
    private val historySheetExercise = _historySheetExercise.asStateFlow()
    /** 歷史記錄 sheet 目前顯示的項目。 */
    private val _historySheetItems = MutableStateFlow<List<ExerciseHistoryItem>?>(null)
    private val historySheetItems = _historySheetItems.asStateFlow()
    /** 已略過異常警告的 sessionExerciseId。 */
    private val _dismissedAnomalySessionExerciseIds = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Null until a GPS fix has been recorded.
     */
    private val _lastGpsCoordinates = MutableStateFlow<Coordinates?>(null)
    private val lastGpsCoordinates = _lastGpsCoordinates.asStateFlow()
    private val _homeGpsStatus = MutableStateFlow(HomeGpsStatus())
    private val homeGpsStatus = _homeGpsStatus.asStateFlow()
    private var lastGpsRefreshAtMs = 0L
    internal var lastLoadedLocationId: String? = null
    internal var lastLoadedMachineName: String? = null
    /** 使用者是否手動選了 Gym。 */
    private var userManuallyPickedGym = false

    companion object {
        private const val SELECTION_NONE = "__NONE__"
        /**
         * 15 × 60 × 1000 = 900,000 ms, i.e. 15 minutes.
         */
        private const val HEALTH_CONNECT_AUTO_SYNC_INTERVAL_MS = 15L * 60L * 1000L
    }

}
