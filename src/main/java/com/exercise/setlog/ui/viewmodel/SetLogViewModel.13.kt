/*
 * Handles renaming and deleting run records and importing runs from Health Connect, running
 * repository and Health Connect work in viewModelScope. Connection status and a syncing flag are
 * held in state flows. The syncing flag stops the automatic sync and the manual import from
 * starting while an import runs, and both record the time of the last completed import.
 */
package com.exercise.setlog.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.exercise.setlog.SetLogApp
import com.exercise.setlog.data.model.RunRecordEntity
import com.exercise.setlog.data.repository.WorkoutRepository
import com.exercise.setlog.health.HealthConnectManager
import com.exercise.setlog.health.HealthConnectStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SetLogViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as SetLogApp

    private val repo: WorkoutRepository = app.repository

    private val _healthConnectStatus = MutableStateFlow<HealthConnectStatus?>(null)
    private val _isHealthConnectSyncing = MutableStateFlow(false)
    /**
     * Zero means no import has completed yet, so the first automatic sync is never throttled.
     */
    private var lastHealthConnectSyncMs = 0L

    fun renameRunRecord(record: RunRecordEntity, newTitle: String) {
        val clean = newTitle.trim()
        // Whitespace-only titles are ignored, and the trimmed text is stored, so "  Morning  "
        // becomes "Morning".
        if (clean.isBlank()) return
        viewModelScope.launch {
            repo.saveRunRecord(record.copy(title = clean, updatedAt = System.currentTimeMillis()))
        }
    }

    fun deleteRunRecord(record: RunRecordEntity) {
        viewModelScope.launch {
            repo.deleteRunRecord(record)
            // Undo saves the record object captured before deletion, so its earlier title and
            // timestamps come back.
            postUndoToast("Run deleted") { viewModelScope.launch { repo.saveRunRecord(record) } }
        }
    }

    fun refreshHealthConnectStatus() {
        viewModelScope.launch {
            _healthConnectStatus.value = HealthConnectManager.getStatus(app)
        }
    }

    fun syncHealthConnectIfConnected(force: Boolean = false) {
        // A call made while an import is in progress does nothing.
        if (_isHealthConnectSyncing.value) return
        val now = System.currentTimeMillis()
        // Automatic syncs run at most once every 15 minutes unless forced.
        if (!force && lastHealthConnectSyncMs > 0 && now - lastHealthConnectSyncMs < 15 * 60_000L) return
        viewModelScope.launch {
            val status = HealthConnectManager.getStatus(app)
            _healthConnectStatus.value = status
            // Without availability or permissions, the automatic path stops quietly after updating
            // the status, unlike the manual import, which reports why.
            if (!status.available || !status.permissionsGranted) return@launch
            _isHealthConnectSyncing.value = true
            try {
                val (inserted, _) = performHealthConnectRunImport()
                lastHealthConnectSyncMs = System.currentTimeMillis()
                // The toast has no undo action and appears only when something new was inserted.
                if (inserted > 0) postUndoToast("Synced $inserted new ${if (inserted == 1) "run" else "runs"} from Health Connect", null)
            } finally {
                // Runs even if the import throws, so later syncs are not blocked.
                _isHealthConnectSyncing.value = false
            }
        }
    }

    fun importRunsFromHealthConnect(onResult: (String) -> Unit) {
        if (_isHealthConnectSyncing.value) return
        viewModelScope.launch {
            val status = HealthConnectManager.getStatus(app)
            _healthConnectStatus.value = status
            if (!status.available) {
                onResult("Health Connect is not available on this device.")
                return@launch
            }
            if (!status.permissionsGranted) {
                onResult("Connect Health Connect first.")
                return@launch
            }
            _isHealthConnectSyncing.value = true
            try {
                val (inserted, existing) = performHealthConnectRunImport()
                lastHealthConnectSyncMs = System.currentTimeMillis()
                onResult(
                    when {
                        inserted > 0 -> "Synced $inserted new ${if (inserted == 1) "run" else "runs"} from Health Connect"
                        existing > 0 -> "All $existing ${if (existing == 1) "run" else "runs"} up to date"
                        else -> "No recent runs found in Health Connect"
                    }
                )
            } finally {
                _isHealthConnectSyncing.value = false
            }
        }
    }

}
