/*
 * Immutable rest-timer snapshot holding phase, session, template, countdown counters and
 * wall-clock timestamps, defaulting to a stopped timer with a 90-second rest target.
 */
package com.exercise.setlog.timer

data class RestTimerSnapshot(
    val phase: TimerPhase = TimerPhase.STOPPED,
    val sessionId: String? = null,
    val locationName: String = "",
    val template: ActiveSetTemplate? = null,
    val restTargetSeconds: Int = 90,
    val remainingSeconds: Int = 0,
    val overdueSeconds: Int = 0,
    val elapsedSetSeconds: Int = 0,
    val restStartedWallMs: Long? = null,
    val restEndedWallMs: Long? = null,
    val setStartedWallMs: Long? = null
) {
    /**
     * Overdue counts only while resting, so a nonzero overdueSeconds in any other phase reports
     * false.
     */
    val isOverdue: Boolean
        get() = phase == TimerPhase.RESTING && overdueSeconds > 0
}
