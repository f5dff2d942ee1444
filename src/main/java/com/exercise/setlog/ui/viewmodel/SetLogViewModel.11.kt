/*
 * Connects the UI to ImportExportService for plain-text and JSON export, backup restore, JSON
 * merge, GPX run import, and undo of the last import. Before a merge or GPX import it saves the
 * current data as a JSON backup file in app storage. Undo restores from that file, copies its
 * weekly goals into preferences and then deletes it. _hasUndoableImport follows whether that file
 * exists. The launched operations report back through onResult as a message string, and failures
 * become text instead of being thrown.
 */
package com.exercise.setlog.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.LocationEntity
import com.exercise.setlog.data.prefs.AppPreferences
import com.exercise.setlog.domain.ImportExportService
import com.exercise.setlog.domain.SetLogImportCodec
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SetLogViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = AppPreferences(application)

    /**
     * Uses the same AppPreferences instance as this class, so the goals it exports match
     * prefs.weeklyGoals.
     */
    private val importExport = ImportExportService(
        database = AppGraph.database,
        exercisesRepo = AppGraph.exercisesRepo,
        workoutRepo = AppGraph.workoutRepo,
        runRepo = AppGraph.runRepo,
        runGroupRepo = AppGraph.runGroupRepo,
        bikeRepo = AppGraph.bikeRepo,
        shoeRepo = AppGraph.shoeRepo,
        locationRepo = AppGraph.locationRepo,
        preferences = prefs,
    )

    /**
     * Read through .value in buildLlmImportPrompt, so the prompt shows whatever the flows hold at
     * call time.
     */
    private val exercises: StateFlow<List<ExerciseEntity>> = AppGraph.exercisesRepo.observeAll()

    private val locations: StateFlow<List<LocationEntity>> = AppGraph.locationRepo.observeAll()

    suspend fun exportPlainText(days: Int?): String = importExport.exportPlainText(days)

    suspend fun exportJsonBackup(): String =
        importExport.exportJsonBackup(prefs.weeklyGoals.value)

    /**
     * Exceptions from the service are not caught here and reach the caller. A backup with an empty
     * goal list leaves the current weekly goals unchanged.
     */
    suspend fun restoreJsonBackup(rawJson: String): com.exercise.setlog.domain.SetLogBackupV1 {
        val restored = importExport.restoreJsonBackup(rawJson)
        if (restored.weeklyGoals.isNotEmpty()) {
            prefs.setWeeklyGoals(restored.weeklyGoals)
        }
        refreshUsageStats()
        refreshGpsInference(force = false)
        return restored
    }

    /**
     * Sorts exercises by usage count, highest first, and exercises with no usageStats entry count
     * as 0. For example, counts 5, absent and 2 give the order 5, 2, absent.
     */
    fun buildLlmImportPrompt(): String {
        val names = exercises.value
            .sortedByDescending { usageStats.value[it.id]?.totalCount ?: 0 }
            .map { it.name }
        val knownLocationNames = locations.value.map { it.name }
        return SetLogImportCodec.buildLlmImportPrompt(names, knownLocationNames)
    }

    private val preImportBackupFile = File(application.filesDir, "pre_import_snapshot.json")
    /**
     * Starts from whether the file is on disk, so an undo remains available after the process
     * restarts.
     */
    private val _hasUndoableImport = MutableStateFlow(preImportBackupFile.exists())

    // Keeps a backup of the current data so the next import can be undone; failures are ignored.
    private suspend fun savePreImportSnapshot() {
        // A failed snapshot does not stop the import that follows. Each import overwrites the
        // file, so undo goes back only one import.
        runCatching {
            val goals = prefs.weeklyGoals.value
            val json = importExport.exportJsonBackup(goals)
            preImportBackupFile.writeText(json)
            _hasUndoableImport.value = true
        }
    }

    fun mergeImportJson(rawJson: String, onResult: (String) -> Unit) {
        viewModelScope.launch {
            runCatching {
                savePreImportSnapshot()
                // Example message: 2 sessions with 10 sets, 1 run, and 3 skipped give "Imported 2
                // workouts (10 sets), 1 runs (3 duplicates skipped)".
                val summary = importExport.mergeJson(rawJson)
                refreshUsageStats()
                refreshGpsInference(force = false)
                val parts = mutableListOf<String>()
                if (summary.sessionsAdded > 0) {
                    parts += "${summary.sessionsAdded} workouts (${summary.setsAdded} sets)"
                }
                if (summary.runsAdded > 0) parts += "${summary.runsAdded} runs"
                if (summary.profilesMerged > 0) parts += "${summary.profilesMerged} profiles"
                val skipped = summary.sessionsSkippedDuplicates + summary.runsSkippedDuplicates
                buildString {
                    if (parts.isEmpty()) {
                        append("Nothing new to import")
                    } else {
                        append("Imported ")
                        append(parts.joinToString(", "))
                    }
                    if (skipped > 0) append(" ($skipped duplicates skipped)")
                }
            }.onSuccess { onResult(it) }
                .onFailure { onResult("Import failed: ${it.message ?: "invalid JSON"}") }
        }
    }

    fun importGpxContents(gpxTexts: List<String>, onResult: (String) -> Unit) {
        // An empty list returns without taking a snapshot and without calling onResult.
        if (gpxTexts.isEmpty()) return
        viewModelScope.launch {
            runCatching {
                savePreImportSnapshot()
                val (added, skipped) = importExport.importGpxRuns(gpxTexts)
                // Example messages: added 1 and skipped 0 give "Imported 1 run from GPX". Added 0
                // and skipped 2 give "No new runs found (2 skipped)".
                val noun = if (added == 1) "run" else "runs"
                when {
                    added > 0 && skipped > 0 -> "Imported $added $noun ($skipped skipped)"
                    added > 0 -> "Imported $added $noun from GPX"
                    else -> "No new runs found ($skipped skipped)"
                }
            }.onSuccess { onResult(it) }
                .onFailure { onResult("GPX import failed: ${it.message ?: "invalid file"}") }
        }
    }

    fun undoLastImport(onResult: (String) -> Unit) {
        viewModelScope.launch {
            runCatching {
                // return@launch skips onSuccess, so onResult runs only once with this message.
                if (!preImportBackupFile.exists()) {
                    onResult("No previous import snapshot to undo.")
                    _hasUndoableImport.value = false
                    return@launch
                }
                val json = preImportBackupFile.readText()
                val restored = importExport.restoreJsonBackup(json)
                if (restored.weeklyGoals.isNotEmpty()) {
                    prefs.setWeeklyGoals(restored.weeklyGoals)
                }
                // The file is deleted only after the restore succeeds. If the restore fails, the
                // file and the flag stay, so undo can be tried again.
                preImportBackupFile.delete()
                _hasUndoableImport.value = false
                refreshUsageStats()
                refreshGpsInference(force = false)
                "Undid last import"
            }.onSuccess { onResult(it) }
                .onFailure { onResult("Undo failed: ${it.message ?: "error"}") }
        }
    }

    companion object

}
