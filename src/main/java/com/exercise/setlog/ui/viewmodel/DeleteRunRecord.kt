/*
 * Deletes a run locally and, when Health Connect access is granted, there too, then offers an undo
 * that calls restoreRunRecord with the original Health Connect id.
 */
package com.exercise.setlog.ui.viewmodel

import androidx.lifecycle.viewModelScope
import com.exercise.setlog.data.model.RunRecordEntity
import com.exercise.setlog.data.model.displayTitle
import com.exercise.setlog.health.HealthConnectManager
import kotlinx.coroutines.launch

/**
 * Deletes a run from History and, when Health Connect permissions are granted, removes the matching Health Connect record.
 */
suspend fun SetLogViewModel.deleteRunRecordSuspend(record: RunRecordEntity) {
    val hcId = record.healthConnectRecordId
    // Null or blank ids are skipped; restoreRunRecord undismisses this same id on undo.
    if (!hcId.isNullOrBlank()) {
        prefs.dismissHealthConnectRunId(hcId)
    }
    repo.deleteRunRecord(record)
    // The cached status is read first, and a fresh status is fetched only when the cache says not
    // granted.
    val hcGranted = _healthConnectStatus.value.permissionsGranted ||
            HealthConnectManager.getStatus(app).permissionsGranted
    if (hcGranted) {
        HealthConnectManager.deleteRun(app, record)
    }
    postUndoToast(
        message = "Deleted ${record.displayTitle}",
        onUndo = { viewModelScope.launch { restoreRunRecord(hcId, record) } },
    )
}
