package com.exercise.setlog.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/**
 * A [kotlinx.coroutines.flow.FlowCollector] for a [Long] signal.
 *
 * When [value] is positive, this collector:
 * - Re-evaluates `hasUndoableImport` by checking whether the pre-import backup file exists.
 * - Triggers [SetLogViewModel.refreshUsageStats].
 * - Triggers [SetLogViewModel.refreshGpsInference] (no force).
 */
internal class HasUndoableImportCollector(private val model: SetLogViewModel) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // Zero and negative signals are ignored; only a positive value re-reads the backup file
        // and refreshes usage stats and GPS inference.
        if (value > 0L) {
            model._hasUndoableImport.value = model.preImportBackupFile.exists()
            model.refreshUsageStats()
            model.refreshGpsInference(force = false)
        }
    }
}
