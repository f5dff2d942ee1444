package com.exercise.setlog.domain

/**
 * The two JSON shapes this app accepts on import: the full SetLog backup (v1), or a
 * nested import payload.
 */

sealed class DecodedJsonPayload {
    /**
     * Sealed, so a when over these two cases needs no else branch.
     */
    data class FullBackup(val backup: SetLogBackupV1) : DecodedJsonPayload()
    data class NestedImport(val payload: SetLogImportV1) : DecodedJsonPayload()
}
