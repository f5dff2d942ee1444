/*
 * Process-wide holder that publishes the latest companion snapshot and a data-change counter as
 * read-only StateFlows. Writers replace the whole snapshot through update or reset, and bump the
 * counter to signal observers that data changed.
 */
package com.exercise.setlog.companion

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object DesktopCompanionStateHolder {
    private val _state = MutableStateFlow(DesktopCompanionState())
    val state: StateFlow<DesktopCompanionState> = _state.asStateFlow()

    /**
     * Incremented on every [notifyDataChanged] call so observers can react to data changes.
     */
    private val _dataChangedVersion = MutableStateFlow(0L)
    val dataChangedVersion: StateFlow<Long> = _dataChangedVersion.asStateFlow()

    fun update(state: DesktopCompanionState) {
        _state.value = state
    }

    fun notifyDataChanged() {
        // StateFlow skips a value equal to the current one, so a growing counter makes every call
        // emit where a flag would not.
        _dataChangedVersion.value += 1L
    }

    fun reset() {
        _state.value = DesktopCompanionState()
    }
}
