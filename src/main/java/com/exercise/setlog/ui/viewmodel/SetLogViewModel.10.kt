package com.exercise.setlog.ui.viewmodel

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.exercise.setlog.SetLogApp
import com.exercise.setlog.data.model.LocationEntity
import com.exercise.setlog.data.model.RoutineKind
import com.exercise.setlog.data.prefs.AppPreferences
import com.exercise.setlog.data.repository.WorkoutRepository
import com.exercise.setlog.domain.ParsedWorkoutSession
import com.exercise.setlog.domain.PlainTextImportSummary
import com.exercise.setlog.domain.PlainTextLogCodec
import com.exercise.setlog.domain.WeeklyGoal
import com.exercise.setlog.domain.WeeklyGoalType
import com.exercise.setlog.location.Coordinates
import com.exercise.setlog.location.GeocodedPlace
import com.exercise.setlog.location.LocationInferenceHelper
import com.exercise.setlog.timer.ChimePlayer
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@OptIn(ExperimentalCoroutinesApi::class)
class SetLogViewModel(application: SetLogApp) : AndroidViewModel(application) {

    internal val app: SetLogApp = application
    internal val repo: WorkoutRepository = application.repository
    internal val prefs: AppPreferences = application.preferences
    private val _selectedHomeLocationId = MutableStateFlow<String?>(null)
    /**
     * One player is created per ViewModel and reused for every test chime.
     */
    private val chimePlayer = ChimePlayer(application)
    fun addOrUpdateGym(
        name: String,
        useCurrentGps: Boolean,
        explicitCoordinates: Coordinates?,
        radiusMeters: Float,
        existingId: String?,
        onSaved: (LocationEntity) -> Unit
    ) {
        viewModelScope.launch {
            // Explicit coordinates take priority over a GPS fix. If neither is available, null
            // coordinates are passed on to the repository.
            val coordinates = explicitCoordinates
                ?: if (useCurrentGps)
                    LocationInferenceHelper.getFreshPinCoordinates(app)
                else null

            val locationId: String = if (existingId != null) {
                // If the id is not in the current list, nothing is updated. The id is still
                // returned and used for the lookup below. The copy carries the edited name, so the
                // update saves it with the coordinates.
                val existing = locations.value.firstOrNull { it.id == existingId }?.copy(name = name.trim())
                if (existing != null) {
                    // The radius is clamped to 25..500 m on this path, so 10 becomes 25 and 900
                    // becomes 500. updateGymRadius passes its value through unclamped.
                    val recovered = repo.updateLocationCoordinatesAndRecover(
                        location = existing,
                        latitude = coordinates?.latitude,
                        longitude = coordinates?.longitude,
                        radiusMeters = radiusMeters.coerceIn(25f, 500f)
                    )
                    maybeNotifyRecoveredWorkouts(existing.name, recovered)
                }
                existingId
            } else {
                repo.addOrGetLocation(
                    name = name,
                    latitude = coordinates?.latitude,
                    longitude = coordinates?.longitude,
                    radius = radiusMeters.coerceIn(25f, 500f)
                )
            }

            // Archived locations are included so that an archived gym can still be found after
            // saving.
            val refreshedLocations = repo.getAllLocations(includeArchived = true)
            val savedLocation = refreshedLocations.firstOrNull { it.id == locationId }

            // If the saved id cannot be found, onSaved is never called and inference is not
            // refreshed.
            if (savedLocation != null) {
                onSaved(savedLocation)
                refreshGpsInference(force = true)
            }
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
                latitude = coords.latitude,
                longitude = coords.longitude,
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
                latitude = coordinates?.latitude,
                longitude = coordinates?.longitude,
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
                latitude = location.latitude,
                longitude = location.longitude,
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
}
