/*
 * Turns the app's repository, preferences and shared state holders into StateFlows for the UI. It
 * keeps per-screen choices in private mutable flows that are exposed read-only. Repository streams
 * are collected eagerly with empty or null starting values, so the combined flows for the routine
 * recommendation and the home feed have inputs at once and are computed on Dispatchers.Default.
 * The init block seeds and migrates data, then refreshes GPS and syncs Health Connect. It forces a
 * new sync when companion data changes or the companion starts, and keeps the active input's
 * calibration fields in line with the equipment-weight anomaly result.
 */
package com.exercise.setlog.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.exercise.setlog.SetLogApp
import com.exercise.setlog.companion.DesktopCompanionState
import com.exercise.setlog.companion.DesktopCompanionStateHolder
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
import com.exercise.setlog.domain.RoutineRecommendation
import com.exercise.setlog.health.HealthConnectStatus
import com.exercise.setlog.location.Coordinates
import com.exercise.setlog.location.GpsWarmupManager
import com.exercise.setlog.location.LocationInferenceHelper
import com.exercise.setlog.location.LocationMatch
import com.exercise.setlog.running.RunTrackerSnapshot
import com.exercise.setlog.running.RunTrackerStateHolder
import com.exercise.setlog.timer.ChimePlayer
import com.exercise.setlog.timer.RestTimerStateHolder
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

class SetLogViewModel(
    application: Application
) : AndroidViewModel(application) {
    /**
     * The cast throws ClassCastException if the running Application is not a SetLogApp;
     * repository, preferences and import/export service all come from it.
     */
    private val app = application as SetLogApp
    private val repo = app.repository
    private val prefs = app.preferences
    private val importExport = app.importExportService
    /**
     * Each ViewModel instance creates its own ChimePlayer from the application context.
     */
    private val chimePlayer = ChimePlayer(application)

    /**
     * Eagerly starts collecting at once in viewModelScope and keeps collecting until the ViewModel
     * is cleared; readers see an empty list until the repository first emits.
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
     * Because each input is a StateFlow, combine emits right away from their current values and
     * again whenever any of them changes. Until the first result arrives, the recommendation has
     * no suggested routine and no tags.
     */
    val routineRecommendation: StateFlow<RoutineRecommendation> = combine(
        routines,
        allSessions,
        runRecords
    ) { currentRoutines, sessions, currentRunRecords ->
        computeRoutineRecommendation(
            routines = currentRoutines,
            sessions = sessions,
            runRecords = currentRunRecords
        )
    }.flowOn(Dispatchers.Default)
        .stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            RoutineRecommendation(suggestedRoutine = null, availableTags = emptyList())
        )

    val weeklyGoals = prefs.weeklyGoals

    /**
     * The item size passed in is the rounded pixel value, clamped. For example, density 2.0 gives
     * 92 px, density 1.0 gives 46 px raised to 64, and density 4.5 gives 207 px lowered to 192. It
     * is read again on every recomputation.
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

    /**
     * Read from a shared holder rather than owned here, so the run tracker's state is not tied to
     * this ViewModel's lifetime.
     */
    val runTrackerSnapshot: StateFlow<RunTrackerSnapshot> = RunTrackerStateHolder.state
    private val _activeOutdoorRunGoal = MutableStateFlow<RoutineEntity?>(null)
    val activeOutdoorRunGoal: StateFlow<RoutineEntity?> = _activeOutdoorRunGoal.asStateFlow()
    /**
     * Health Connect starts as unavailable and not connected until this flow is updated.
     */
    private val _healthConnectStatus = MutableStateFlow(HealthConnectStatus(isAvailable = false, isConnected = false))
    val healthConnectStatus: StateFlow<HealthConnectStatus> = _healthConnectStatus.asStateFlow()
    private val _isHealthConnectSyncing = MutableStateFlow(false)
    val isHealthConnectSyncing: StateFlow<Boolean> = _isHealthConnectSyncing.asStateFlow()
    private val preImportBackupFile: File = File(app.filesDir, "last_pre_import_backup.json")
    /**
     * The initial value only reflects whether the backup file existed when the ViewModel was
     * built.
     */
    private val _hasUndoableImport = MutableStateFlow(preImportBackupFile.exists())
    val hasUndoableImport: StateFlow<Boolean> = _hasUndoableImport.asStateFlow()
    /**
     * Companion state comes from a shared holder; the init block watches it for stopped-to-running
     * changes.
     */
    val companionState: StateFlow<DesktopCompanionState> = DesktopCompanionStateHolder.state
    val companionTailscaleOnly = prefs.companionTailscaleOnly
    val trustedCompanionTokens = prefs.trustedCompanionTokens

    /**
     * The home screen starts in auto-recommended mode until a selection is made.
     */
    private val _homeRoutineSelection =
        MutableStateFlow<HomeRoutineSelection>(HomeRoutineSelection.AutoRecommended)
    val homeRoutineSelection: StateFlow<HomeRoutineSelection> =
        _homeRoutineSelection.asStateFlow()

    val activeSessionEntity: StateFlow<WorkoutSessionEntity?> = repo
        .observeActiveSession()
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * flatMapLatest drops the previous session's details stream whenever the active session
     * changes. With no active session, the details become null.
     */
    val activeSessionDetails: StateFlow<WorkoutSessionWithDetails?> = activeSessionEntity
        .flatMapLatest { session -> session?.let { repo.observeSessionWithDetails(it.id) } ?: flowOf(null) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val timerSnapshot = RestTimerStateHolder.state
    val timerPrefs = prefs.timerPrefs

    /**
     * Permission results are read once at construction and do not update by themselves.
     */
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
     * Seeded once from the current timer preference; later preference changes do not flow into
     * this selection.
     */
    private val _selectedHomeLocationId = MutableStateFlow<String?>(prefs.timerPrefs.value.lastLocationId)
    val selectedHomeLocationId: StateFlow<String?> = _selectedHomeLocationId.asStateFlow()

    private val _gpsMatch = MutableStateFlow<LocationMatch?>(null)
    val gpsMatch: StateFlow<LocationMatch?> = _gpsMatch.asStateFlow()

    /**
     * Has no public view here; it feeds the anomaly combine as the exercise being edited.
     */
    private val _selectedSessionExerciseId = MutableStateFlow<String?>(null)

    private val _activeInput = MutableStateFlow<ActiveExerciseInput?>(null)
    val activeInput: StateFlow<ActiveExerciseInput?> = _activeInput.asStateFlow()

    private val _usageStats = MutableStateFlow<Map<String, ExerciseUsageStat>>(emptyMap())
    val usageStats: StateFlow<Map<String, ExerciseUsageStat>> = _usageStats.asStateFlow()

    private val _lastLoggedSetForUndo = MutableStateFlow<SetEntryEntity?>(null)
    val lastLoggedSetForUndo: StateFlow<SetEntryEntity?> = _lastLoggedSetForUndo.asStateFlow()

    private val _undoToastEvent = MutableStateFlow<UndoToastEvent?>(null)
    val undoToastEvent: StateFlow<UndoToastEvent?> = _undoToastEvent.asStateFlow()

    private val _historySheetExercise = MutableStateFlow<ExerciseEntity?>(null)
    val historySheetExercise: StateFlow<ExerciseEntity?> = _historySheetExercise.asStateFlow()

    private val _historySheetItems = MutableStateFlow<List<ExerciseHistoryItem>>(emptyList())
    val historySheetItems: StateFlow<List<ExerciseHistoryItem>> = _historySheetItems.asStateFlow()

    /**
     * Dismissed IDs are kept as a set, so dismissing the same exercise twice has no extra effect;
     * the set feeds the anomaly combine.
     */
    private val _dismissedAnomalySessionExerciseIds = MutableStateFlow<Set<String>>(emptySet())

    init {
        // These four steps run one after another in a single coroutine, so each starts only after
        // the previous one returns, and an exception in one skips the rest.
        viewModelScope.launch {
            repo.ensureSeeded()
            migrateLegacyRoutineGoalsIfNeeded()
            refreshGpsInference(force = false)
            syncHealthConnectIfConnected(force = false)
        }
        viewModelScope.launch {
            // Only positive versions trigger a forced sync; versions of zero or below are ignored.
            DesktopCompanionStateHolder.dataChangedVersion.collect { version ->
                if (version > 0L) {
                    syncHealthConnectIfConnected(force = true)
                }
            }
        }
        viewModelScope.launch {
            // Syncs Health Connect once when the companion switches from stopped to running.
            var previouslyRunning: Boolean? = null
            DesktopCompanionStateHolder.state.collect { companion ->
                val isRunning = companion.isRunning
                // previouslyRunning starts as null, so the first state seen never counts as a
                // start. Null to running does not sync, stopped to running does, and running to
                // running does not.
                val justStarted = previouslyRunning == false && isRunning
                previouslyRunning = isRunning
                if (justStarted) {
                    syncHealthConnectIfConnected(force = true)
                }
            }
        }
        viewModelScope.launch {
            // Any change in the session, the edited exercise, the profiles, the locations or the
            // dismissed set recomputes the anomaly result. collectLatest cancels handling of an
            // older result once a newer one arrives.
            combine(
                activeSessionDetails,
                _selectedSessionExerciseId,
                allEquipmentProfiles,
                locations,
                _dismissedAnomalySessionExerciseIds
            ) { session, selectedSessionExerciseId, profiles, allLocations, dismissedAnomalies ->
                computeEquipmentWeightAnomaly(
                    current = session,
                    editingSessionExerciseId = selectedSessionExerciseId,
                    allProfiles = profiles,
                    allLocations = allLocations,
                    dismissedIds = dismissedAnomalies
                )
            }.collectLatest { anomalyResult ->
                _activeInput.value?.let { input ->
                    val state = anomalyResult.anomalyStates[input.sessionExerciseId]
                    // If the result has no entry for the input's exercise, isCalibratedOut becomes
                    // false and the reason null, which clears any earlier notice.
                    val isCalibratedOut = state?.isCalibratedOut == true
                    // A calibrated-out exercise shows its calibration notice; otherwise the
                    // anomaly's reason is shown, if any.
                    val reason = if (isCalibratedOut) state?.calibrationNotice
                                 else state?.anomaly?.reason
                    // The input is copied only when a field actually differs, so unchanged results
                    // do not replace the current value.
                    if (input.calibrationNotice != reason || input.isCalibratedOut != isCalibratedOut) {
                        _activeInput.value = input.copy(
                            calibrationNotice = reason,
                            isCalibratedOut = isCalibratedOut
                        )
                    }
                }
            }
        }
    }

    // GPS feed
    private val _lastGpsCoordinates = MutableStateFlow<Coordinates?>(null)
    /**
     * Starts as null; only the private flow can change it.
     */
    val lastGpsCoordinates: StateFlow<Coordinates?> = _lastGpsCoordinates.asStateFlow()

    /**
     * The home GPS status starts as IDLE and can only be changed through the private flow.
     */
    private val _homeGpsStatus = MutableStateFlow(HomeGpsStatus.IDLE)
    val homeGpsStatus: StateFlow<HomeGpsStatus> = _homeGpsStatus.asStateFlow()

}
