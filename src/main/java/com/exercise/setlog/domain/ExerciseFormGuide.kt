/*
 * Holds the written form guidance for one exercise and builds a link to a musclewiki.com page for
 * it, either from a stored path or from a web search.
 */
package com.exercise.setlog.domain

import java.net.URLEncoder

data class ExerciseFormGuide(
    val exerciseName: String,
    val primaryMuscles: List<MuscleGroup>,
    val secondaryMuscles: List<MuscleGroup>,
    val quickSetup: String,
    val quickMove: String,
    val targetFocus: String,
    val details: List<String>,
    val pitfalls: List<FormPitfall>,
    val muscleWikiPath: String? = null
) {
    /**
     * Recomputed on each access, this gathers compensation muscles across all pitfalls, keeps each
     * muscle's first occurrence and drops any already listed as primary.
     */
    val allPitfallMuscles: List<MuscleGroup>
        get() = pitfalls
            .flatMap { it.compensationMuscles }
            .distinct()
            .filterNot { primaryMuscles.contains(it) }

    fun muscleWikiUrl(): String {
        val relativePath = muscleWikiPath
        if (!relativePath.isNullOrBlank()) return "https://musclewiki.com/$relativePath"
        // Without a known page path, fall back to a site-restricted web search
        val query = URLEncoder.encode("site:musclewiki.com $exerciseName", "UTF-8")
        return "https://www.google.com/search?q=$query"
    }
}
