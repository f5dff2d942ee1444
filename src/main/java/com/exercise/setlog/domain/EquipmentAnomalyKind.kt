package com.exercise.setlog.domain

/**
 * Which detector branch fired; pulley-ratio checks run before the offset check.
 */
enum class EquipmentAnomalyKind {
    /**
     * Today's median sits near 2× (or 0.5×) the baseline — a pulley-ratio-change
     * symptom.
     */
    PULLEY_RATIO_JUMP,

    /**
     * A steady offset between today's sets and the baseline, checked when the
     * pulley-ratio check doesn't fire. The offset suggestion is the rounded,
     * negated difference between the medians.
     */
    MACHINE_OFFSET_JUMP,
}
