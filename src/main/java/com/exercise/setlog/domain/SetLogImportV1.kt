/*
 * Defines the serializable root of a portable import/export document: a format tag plus five
 * record lists, each defaulting to empty.
 */
package com.exercise.setlog.domain

import kotlinx.serialization.Serializable

/**
 * SetLog portable import/export format (schema v1).
 */
@Serializable
data class SetLogImportV1(
    val format: String = FORMAT_V1,
    val gyms: List<ImportGym> = emptyList(),
    val exerciseCues: List<ImportExerciseCue> = emptyList(),
    val equipmentProfiles: List<ImportEquipmentProfile> = emptyList(),
    val sessions: List<ImportSession> = emptyList(),
    val runs: List<ImportRun> = emptyList(),
) {
    companion object {
        /**
         * Default for the format field, so a freshly built document carries this tag.
         */
        const val FORMAT_V1 = "setlog-import-v1"
    }
}
