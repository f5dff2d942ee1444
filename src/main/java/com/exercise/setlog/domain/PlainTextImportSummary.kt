/*
 * Carries the counts of sessions, exercises linked or created, and sets from one import.
 */
package com.exercise.setlog.domain

data class PlainTextImportSummary(
    val sessionsImported: Int,
    val exercisesLinkedOrCreated: Int,
    val setsImported: Int,
)
