/*
 * Holds the input state for one exercise card in an active session. Derived flags decide whether a
 * set can be logged, whether logging starts the rest timer, and whether calibration or a machine
 * is in effect.
 */
package com.exercise.setlog.ui.viewmodel

import com.exercise.setlog.data.model.EquipmentProfileEntity
import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.RoutineItemEntity
import com.exercise.setlog.domain.AutoPopulateSuggestion
import com.exercise.setlog.domain.EquipmentAnomaly

/**
 * Immutable state for one exercise card in an active session.
 */
data class ActiveExerciseInput(
    val sessionExerciseId: String,
    val exercise: ExerciseEntity,
    val profile: EquipmentProfileEntity?,
    val machineName: String = "",
    val availableMachinesAtGym: List<String> = emptyList(),
    val rawWeightLbs: Double? = null,
    val reps: Int? = null,
    val distanceMiles: Double? = null,
    val durationMinutes: Double? = null,
    val restSeconds: Int = 90,
    val cardioIntervalRestEnabled: Boolean = false,
    val weightStep: Double = 5.0,
    val weightMultiplier: Double = 1.0,
    val weightOffsetLbs: Double = 0.0,
    val isGymCableDefaultActive: Boolean = false,
    val detectedAnomaly: EquipmentAnomaly? = null,
    val routineItemTarget: RoutineItemEntity? = null,
    val pinnedCues: String = "",
    val sessionNote: String = "",
    val suggestion: AutoPopulateSuggestion? = null
) {
    /**
     * Each exercise type needs different inputs before logging. The when is used as an expression,
     * so adding an ExerciseType value forces a new branch here.
     */
    val canLog: Boolean get() = when (exercise.type) {
        // Either value alone is enough, even zero, because only presence is checked.
        ExerciseType.WEIGHTED, ExerciseType.ASSISTED -> rawWeightLbs != null || reps != null
        ExerciseType.BODYWEIGHT -> (reps ?: 0) > 0
        // Null counts as 0.0, so a null distance with a duration of 20.0 still allows logging.
        ExerciseType.CARDIO -> (distanceMiles ?: 0.0) > 0 || (durationMinutes ?: 0.0) > 0
    }

    /**
     * Non-cardio sets always start rest; cardio starts rest only when interval rest is enabled.
     */
    val shouldStartRestOnLog: Boolean
        get() = exercise.type != ExerciseType.CARDIO || cardioIntervalRestEnabled

    /** Whether any equipment calibration or machine selection has been applied for this input. */
    val hasActiveCalibrationOrMachine: Boolean
        get() = machineName.isNotBlank() ||
            kotlin.math.abs(weightMultiplier - 1.0) > 0.01 ||
            kotlin.math.abs(weightOffsetLbs) > 0.1
}
