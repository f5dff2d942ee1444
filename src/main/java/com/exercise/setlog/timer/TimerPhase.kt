/*
 * Lifecycle states stored in each RestTimerSnapshot's phase field.
 */
package com.exercise.setlog.timer

enum class TimerPhase {
    STOPPED,
    IDLE,
    RESTING,
    IN_SET
}
