package com.exercise.setlog.ui.viewmodel

import com.exercise.setlog.domain.PlainTextImportSummary
import com.exercise.setlog.domain.PlainTextLogCodec

/**
 * Imports a plain-text workout log (see [PlainTextLogCodec] for the format).
 *
 * The sessions parsed from [rawText] are imported, GPS inference is refreshed, and the
 * resulting summary is passed to [onDone].
 */
internal suspend fun SetLogViewModel.runPlainTextImport(
    rawText: String,
    onDone: (PlainTextImportSummary) -> Unit
) {
    val parsed = PlainTextLogCodec.parse(rawText)
    val summary = importExport.importParsedSessions(parsed)
    // The refresh runs after the import so inference sees the new sessions.
    refreshGpsInference()
    // This is reached only if parse, import and refresh all succeed.
    onDone(summary)
}
