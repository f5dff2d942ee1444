package com.exercise.setlog.domain

/**
 * A suspected mismatch between what the user is lifting at this exercise today and
 * the baseline drawn from their recent history of the same exercise.
 */
data class EquipmentAnomaly(
    /** Which detector branch fired. */
    val kind: EquipmentAnomalyKind,

    /** Short headline, e.g. "Noticed you lifted ~2× more than usual here". */
    val headline: String,

    /**
     * One-liner explaining what the anomaly was inferred from, e.g. "80 lb vs
     * 40 lb usual. Different cable tower?".
     */
    val detail: String,

    /** Median raw weight of today's sets. */
    val observedRawWeightLbs: Double,

    /** What we'd expect based on the recent comparable sessions. */
    val baselineWeightLbs: Double,

    /** Gym name the baseline came from. Null when no location name is known. */
    val baselineGymName: String?,

    /** True when the baseline was taken from history at other gyms. */
    val isCrossGym: Boolean,

    /** Multiplier suggestion: 0.5 / 2.0 for pulley-ratio jumps, 1.0 otherwise. */
    val suggestedMultiplier: Double,

    /** Offset suggestion (lbs) for machine-offset jumps; 0.0 for pulley-ratio jumps. */
    val suggestedOffsetLbs: Double,

    /** True for a cross-gym pulley-ratio jump on a CABLE exercise. */
    val suggestGymCableDefault: Boolean,
)
