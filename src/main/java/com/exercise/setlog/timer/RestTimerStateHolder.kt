/*
 * Single process-wide holder of the current timer snapshot, exposed read-only as a StateFlow;
 * update and clear replace the whole snapshot.
 */
package com.exercise.setlog.timer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object RestTimerStateHolder {
    private val _state = MutableStateFlow(RestTimerSnapshot())
    val state: StateFlow<RestTimerSnapshot> = _state.asStateFlow()

    fun update(snapshot: RestTimerSnapshot) {
        _state.value = snapshot
    }

    fun updateTemplate(template: ActiveSetTemplate) {
        val current = _state.value
        // Template changes are dropped while stopped, so a template update arriving after clear()
        // cannot bring back a cleared snapshot.
        if (current.phase == TimerPhase.STOPPED) return
        _state.value = current.copy(template = template)
    }

    fun clear() {
        _state.value = RestTimerSnapshot(phase = TimerPhase.STOPPED)
    }
}
