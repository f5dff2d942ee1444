/*
 * Edits the exercise currently being logged: it changes the in-memory ActiveExerciseInput held in
 * _activeInput and writes notes, machine names, calibration and equipment profiles through
 * WorkoutRepository in viewModelScope coroutines. Most public methods read _activeInput first and
 * do nothing when it is null. Calibration and profile writes also need a session with a
 * locationId. Some methods copy _activeInput at once and call syncNotificationTemplate, while
 * persistEquipmentProfile updates _activeInput only after the repository returns the saved
 * profile. Every lateinit field must be assigned before any method runs, or the first access
 * throws UninitializedPropertyAccessException.
 */
package com.exercise.setlog.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.exercise.setlog.data.model.EquipmentCategory
import com.exercise.setlog.data.model.EquipmentProfileEntity
import com.exercise.setlog.data.model.MachineSetting
import com.exercise.setlog.data.model.SetEntryEntity
import com.exercise.setlog.data.model.WorkoutSessionEntity
import com.exercise.setlog.data.model.WorkoutSessionWithDetails
import com.exercise.setlog.data.repository.WorkoutRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SetLogViewModel(application: Application) : AndroidViewModel(application) {

    internal lateinit var repo: WorkoutRepository
    /**
     * Read by persistEquipmentProfile for the locationId, while saveMachineCalibration reads
     * activeSessionDetails instead.
     */
    private lateinit var activeSessionEntity: StateFlow<WorkoutSessionEntity?>
    private lateinit var activeSessionDetails: StateFlow<WorkoutSessionWithDetails?>
    internal lateinit var _activeInput: MutableStateFlow<ActiveExerciseInput?>
    /**
     * Holds the sessionExerciseIds whose anomaly the user dismissed. It is replaced with a new
     * set, not mutated, so the StateFlow sees a changed value.
     */
    private lateinit var _dismissedAnomalySessionExerciseIds: MutableStateFlow<Set<String>>

    /**
     * Any null field on prevSet keeps the current value. Duration is stored in seconds but entered
     * in minutes, so 90 seconds becomes 1.5.
     */
    fun applySetFromLastSession(prevSet: SetEntryEntity) {
        val current = _activeInput.value ?: return
        _activeInput.value = current.copy(
            rawWeightLbs = prevSet.rawWeightLbs ?: current.rawWeightLbs,
            reps = prevSet.reps ?: current.reps,
            distanceMiles = prevSet.distanceMiles ?: current.distanceMiles,
            durationMinutes = prevSet.durationSeconds?.let { it / 60.0 } ?: current.durationMinutes
        )
        syncNotificationTemplate()
    }

    /**
     * With moveFromOtherSlot, the trimmed text becomes the newest session's note, and then the
     * exercise toggle is set. Without it, only this exercise's note is written, and pinning it
     * turns off the global note.
     */
    fun saveNote(text: String, pinned: Boolean, moveFromOtherSlot: Boolean = false) {
        val active = _activeInput.value ?: return
        val trimmed = text.trim()
        viewModelScope.launch {
            if (moveFromOtherSlot) {
                // Takes the first list that getAllSessions yields and sorts it newest first by
                // startTimeMillis. An empty or missing result leaves latestSession null, so the
                // session note is skipped.
                val session = repo.getAllSessions().firstOrNull()?.sortedByDescending { it.startTimeMillis }
                val latestSession = session?.firstOrNull()
                if (latestSession != null) {
                    repo.updateSessionNote(
                        sessionId = latestSession.id,
                        sessionNote = trimmed,
                        showSessionNoteInNotification = pinned,
                        showNote = currentUserSettings.get().showNoteInNotification,
                        noteText = currentUserSettings.get().noteText
                    )
                }
                // This exercise is written first with the trimmed text shown. Then every other
                // exercise is reset to the show flag and text from the user settings.
                if (pinned) {
                    repo.updateNotificationNote(
                        exerciseId = active.exercise.id,
                        showNote = true,
                        noteText = trimmed,
                        updateScope = "this_exercise"
                    )
                    repo.updateNotificationNote(
                        exerciseId = active.exercise.id,
                        showNote = currentUserSettings.get().showNoteInNotification,
                        noteText = currentUserSettings.get().noteText,
                        updateScope = "all_others"
                    )
                } else {
                    // Turn off the toggle but keep the saved note.
                    repo.updateNotificationNote(
                        exerciseId = active.exercise.id,
                        showNote = false,
                        noteText = active.notificationNote,
                        updateScope = "this_exercise"
                    )
                }
            } else {
                // showNote follows pinned, so unpinning here still stores the trimmed text with
                // the toggle off.
                repo.updateNotificationNote(
                    exerciseId = active.exercise.id,
                    showNote = pinned,
                    noteText = trimmed,
                    updateScope = "this_exercise"
                )
                // Mutual exclusion with global
                if (pinned) {
                    repo.updateGlobalNotificationNote(
                        showNote = false,
                        noteText = currentUserSettings.get().noteText
                    )
                }
            }
        }
    }

    /**
     * Only machineSettings is passed, so the multiplier, offset and step reach the repository as
     * null.
     */
    fun saveMachineSettings(settings: List<MachineSetting>) {
        persistEquipmentProfile(machineSettings = settings)
    }

    /**
     * A duplicate id leaves the set equal to before, so the StateFlow does not emit again.
     */
    fun dismissCurrentAnomaly() {
        _activeInput.value?.sessionExerciseId?.let { id ->
            _dismissedAnomalySessionExerciseIds.value = _dismissedAnomalySessionExerciseIds.value + id
        }
    }

    /**
     * Only the stored session exercise is renamed; _activeInput is left as it is.
     */
    fun selectMachineVariant(machineName: String) {
        val active = _activeInput.value ?: return
        val trimmed = machineName.trim()
        viewModelScope.launch {
            repo.updateSessionExerciseMachineName(active.sessionExerciseId, trimmed)
        }
    }

    /**
     * Renames the session exercise, saves the profile, and then recalculates the weights of this
     * exercise's logged sets. For example, a CABLE exercise with applyAsGymCableDefault and
     * multiplier 0.5 sets the location multiplier to 0.5 and stores 1.0 on the profile.
     */
    fun saveMachineCalibration(
        machineName: String,
        relabelPriorUnlabeled: String?,
        multiplier: Double,
        offsetLbs: Double,
        step: Double,
        applyAsGymCableDefault: Boolean
    ) {
        val active = _activeInput.value ?: return
        val details = activeSessionDetails.value ?: return
        // A session without a location cannot be keyed in the repository, so the whole call is
        // dropped.
        val locationId = details.session.locationId ?: return
        val trimmedName = machineName.trim()

        viewModelScope.launch {
            repo.updateSessionExerciseMachineName(active.sessionExerciseId, trimmedName, relabelPriorUnlabeled)
            if (applyAsGymCableDefault && active.exercise.equipmentCategory == EquipmentCategory.CABLE) {
                // The gym-wide multiplier carries the scaling, so the machine profile stays neutral.
                repo.updateLocationCableMultiplier(locationId, multiplier)
                repo.saveEquipmentProfile(
                    exerciseId = active.exercise.id,
                    locationId = locationId,
                    machineName = trimmedName,
                    clearedMultiplier = 1.0,
                    clearedOffsetLbs = offsetLbs,
                    clearedStep = step
                )
            } else {
                repo.saveEquipmentProfile(
                    exerciseId = active.exercise.id,
                    locationId = locationId,
                    machineName = trimmedName,
                    clearedMultiplier = multiplier,
                    clearedOffsetLbs = offsetLbs,
                    clearedStep = step
                )
            }
            // details is the snapshot taken before the launch, so sets added after this call are
            // not recalculated.
            val sessionExercise = details.orderedExercises
                .firstOrNull { it.sessionExercise.id == active.sessionExerciseId }
            // Sets with a null rawWeightLbs are skipped. The others are rewritten with their own
            // reps, distance and duration plus the new multiplier and offset.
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
            // A step of zero or below is replaced by defaultWeightStep for the category. For
            // example, 0.0 becomes the default, while 2.5 stays 2.5.
            val resolvedStep = if (profile.weightStep <= 0.0) defaultWeightStep(profile.equipmentCategory) else profile.weightStep
            // Cable profiles reset the multiplier to 1.0, and other categories pass null. Offset
            // goes to 0.0 and the machine settings are emptied.
            repo.saveEquipmentProfile(
                exerciseId = profile.exerciseId, locationId = profile.locationId, machineName = profile.machineName,
                clearedMultiplier = if (profile.equipmentCategory == EquipmentCategory.CABLE) 1.0 else null,
                clearedOffsetLbs = 0.0, clearedStep = resolvedStep, clearedMachineSettings = emptyList()
            )
            // The in-memory input changes only when the reset profile belongs to the active
            // exercise. It mirrors the cleared settings as the JSON "[]".
            _activeInput.value?.let { current ->
                if (current.exercise.id == profile.exerciseId) {
                    _activeInput.value = current.copy(
                        cableMultiplier = if (profile.equipmentCategory == EquipmentCategory.CABLE) 1.0 else current.cableMultiplier,
                        weightStep = resolvedStep, equipmentProfile = null, machineSettingsJson = "[]"
                    )
                    syncNotificationTemplate()
                }
            }
        }
    }

    /**
     * _activeInput is updated at once so the new step and multiplier show before the save
     * completes. The offset and machine settings are passed as null.
     */
    fun saveEquipmentProfile(multiplier: Double, step: Double) {
        val active = _activeInput.value ?: return
        _activeInput.value = active.copy(weightStep = step, cableMultiplier = multiplier)
        persistEquipmentProfile(cableMultiplier = multiplier, weightStep = step)
    }

    /**
     * Parameters left as null are forwarded as null to saveEquipmentProfile. The machine name
     * comes from the active input.
     */
    private fun persistEquipmentProfile(
        cableMultiplier: Double? = null,
        cableOffsetLbs: Double? = null,
        weightStep: Double? = null,
        machineSettings: List<MachineSetting>? = null
    ) {
        val active = _activeInput.value ?: return
        val session = activeSessionEntity.value ?: return
        val locationId = session.locationId ?: return
        viewModelScope.launch {
            val savedProfile = repo.saveEquipmentProfile(
                exerciseId = active.exercise.id, locationId = locationId, machineName = active.machineName,
                clearedMultiplier = cableMultiplier, clearedOffsetLbs = cableOffsetLbs, clearedStep = weightStep, clearedMachineSettings = machineSettings
            )
            // _activeInput is read again after the save returns, so it may by then be another
            // exercise or null. If it is null, it stays null. Only the step and the profile come
            // from savedProfile.
            _activeInput.value = _activeInput.value?.copy(
                weightStep = savedProfile.weightStep, equipmentProfile = savedProfile
            )
        }
    }
}
