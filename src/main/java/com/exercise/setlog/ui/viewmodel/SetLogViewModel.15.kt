package com.exercise.setlog.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.exercise.setlog.SetLogApp
import com.exercise.setlog.companion.DesktopCompanionService
import com.exercise.setlog.companion.DesktopCompanionState
import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.prefs.AppPreferences
import com.exercise.setlog.data.repository.WorkoutRepository
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SetLogViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * This cast throws ClassCastException during construction if the application is not a
     * SetLogApp.
     */
    private val app = application as SetLogApp
    private val repo: WorkoutRepository = app.repository
    private val prefs: AppPreferences = app.prefs
    private val companionState: StateFlow<DesktopCompanionState> = app.desktopCompanionState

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

    private data class Quad<A, B, C, D>(val a: A, val b: B, val c: C, val d: D)

    companion object {
    }
}
