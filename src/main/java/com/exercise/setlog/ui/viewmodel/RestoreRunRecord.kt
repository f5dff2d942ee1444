/*
 * Undoes a run deletion: undismisses its Health Connect id, may re-export the run, and saves it
 * back through the repository.
 */
package com.exercise.setlog.ui.viewmodel

import com.exercise.setlog.data.model.RunRecordEntity
import com.exercise.setlog.health.HealthConnectManager

/** Re-saves a deleted run; re-exports to Health Connect when permission is granted. */
suspend fun SetLogViewModel.restoreRunRecord(
    hcId: String?,
    record: RunRecordEntity
) {
    if (!hcId.isNullOrBlank()) {
        prefs.undismissHealthConnectRunId(hcId)
    }
    // Health Connect-sourced runs are saved unchanged; others are re-exported only with a
    // non-blank id and cached permission, and keep their old id if export returns null.
    var restored = if (record.source == "health_connect") {
        record
    } else if (!hcId.isNullOrBlank() && _healthConnectStatus.value.permissionsGranted) {
        val newId = HealthConnectManager
            .exportRun(app, record)
        if (newId != null) record.copy(healthConnectRecordId = newId) else record
    } else {
        record
    }
    repo.saveRunRecord(restored)
}
