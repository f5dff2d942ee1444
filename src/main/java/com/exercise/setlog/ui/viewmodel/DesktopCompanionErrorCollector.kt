/*
 * Shows a notice for each new desktop companion error and keeps the last error seen in a Ref
 * supplied by the caller.
 */
package com.exercise.setlog.ui.viewmodel

import com.exercise.setlog.companion.DesktopCompanionState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class DesktopCompanionErrorCollector(
    private val lastError: Ref.ObjectRef<String?>,
    private val model: SetLogViewModel,
) : FlowCollector<DesktopCompanionState> {
    override suspend fun emit(state: DesktopCompanionState) {
        if (state.error != null && state.error != lastError.element) {
            model.showNotice("Desktop Companion failed: ${state.error}")
        }
        // The value is stored even when it is null, so an error that clears and then comes back is
        // announced again.
        lastError.element = state.error
    }
}
