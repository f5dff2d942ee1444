package com.exercise.setlog.domain

import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.ExerciseUsageStat
import java.util.Locale

object FuzzyExerciseMatcher {
    // A high-quality match is worth 450+ points. When any exist, low-scoring
    // matches are treated as noise.
    private const val STRONG_MATCH_THRESHOLD = 450

    fun search(
        query: String,
        exercises: List<ExerciseEntity>,
        usageStats: Map<String, ExerciseUsageStat> = emptyMap(),
        muscleFilter: MuscleGroup? = null,
        limit: Int = 40
    ): List<ExerciseSearchResult> {
        val normalizedQuery = normalize(query)
        val candidates = mutableListOf<Pair<Int, ExerciseSearchResult>>()
        for (exercise in exercises) {
            val muscleScore = if (muscleFilter != null) {
                val (primary, secondary) = FormGuideCatalog.getMusclesForExercise(exercise.name)
                when {
                    muscleFilter in primary -> 220
                    muscleFilter in secondary -> 60
                    else -> continue
                }
            } else 0
            val stats = usageStats[exercise.id]
            val usedAtLocation = (stats?.locationCount ?: 0) > 0
            val usageScore = computeHistoryBonus(stats)

            if (normalizedQuery.isEmpty()) {
                candidates += 0 to ExerciseSearchResult(
                    exercise = exercise,
                    score = usageScore + muscleScore,
                    usedAtCurrentGym = usedAtLocation
                )
                continue
            }

            val nameScore = scoreCandidate(normalizedQuery, normalize(exercise.name))
            val aliasWords = exercise.aliases
                .split(',')
                .map(::normalize)
                .filter(String::isNotEmpty)
            val rawAliasScore = aliasWords.maxOfOrNull { alias -> scoreAlias(normalizedQuery, alias) }
            val aliasScore = rawAliasScore ?: 0

            // A query naming a muscle ranks exercises that train that muscle.
            val muscleQueryScore = if (normalizedQuery.length >= 3) {
                scoreMuscleQuery(normalizedQuery, exercise.name)
            } else 0

            val bestContentScore = maxOf(nameScore, aliasScore, muscleQueryScore)
            if (bestContentScore > 0) {
                candidates += bestContentScore to ExerciseSearchResult(
                    exercise = exercise,
                    score = bestContentScore + usageScore + muscleScore,
                    usedAtCurrentGym = usedAtLocation
                )
            }
        }
        // Confidence filter: if anything clears the high bar, drop the weak tail.
        val filtered = if (normalizedQuery.isNotEmpty() && candidates.any { it.first >= STRONG_MATCH_THRESHOLD }) {
            candidates.filter { it.first >= STRONG_MATCH_THRESHOLD }
        } else candidates
        return filtered
            .map { it.second }
            .sortedWith(compareByDescending<ExerciseSearchResult> { it.score }.thenBy { it.exercise.name.lowercase() })
            .take(limit)
    }

    /**
     * Usage signal: any recorded use earns a flat bonus, with extra credit for
     * use at this location and for overall use, each capped.
     */
    private fun computeHistoryBonus(stats: ExerciseUsageStat?): Int {
        if (stats == null) return 0
        val locationBonus = minOf(stats.locationCount * 90, 270)
        val recentBonus = 120
        val globalBonus = minOf(stats.totalCount * 25, 150)
        return locationBonus + recentBonus + globalBonus
    }

    /**
     * When the query looks like a muscle group ("back", "legs" etc.), boost
     * exercises whose primary movers include that muscle, and to a lesser
     * degree those where it is a secondary mover.
     */
    private fun scoreMuscleQuery(query: String, exerciseName: String): Int {
        val (primary, secondary) = FormGuideCatalog.getMusclesForExercise(exerciseName)
        if (primary.isEmpty() && secondary.isEmpty()) return 0
        return when {
            primary.any { matchesMuscle(query, it) } -> 480
            secondary.any { matchesMuscle(query, it) } -> 320
            else -> 0
        }
    }

    private fun matchesMuscle(query: String, muscle: MuscleGroup): Boolean {
        val common = normalize(muscle.commonName)
        val anatomical = normalize(muscle.anatomicalName)
        if (common == query || anatomical == query) return true
        if (query.length >= 4 && (common.startsWith(query) || anatomical.startsWith(query))) return true
        return when (query) {
            "back" -> muscle == MuscleGroup.LATS || muscle == MuscleGroup.MID_BACK || muscle == MuscleGroup.LOWER_BACK
            "lat" -> muscle == MuscleGroup.LATS
            "", "pecs" -> muscle == MuscleGroup.CHEST
            "shoulder", "shoulders", "delts", "delt" -> muscle == MuscleGroup.FRONT_DELTS || muscle == MuscleGroup.SIDE_DELTS || muscle == MuscleGroup.REAR_DELTS
            "arms", "" -> muscle == MuscleGroup.BICEPS || muscle == MuscleGroup.TRICEPS || muscle == MuscleGroup.FOREARMS
            "", "bicep" -> muscle == MuscleGroup.BICEPS
            "", "tricep" -> muscle == MuscleGroup.TRICEPS
            "legs", "" -> muscle == MuscleGroup.QUADS || muscle == MuscleGroup.HAMSTRINGS || muscle == MuscleGroup.GLUTES || muscle == MuscleGroup.CALVES
            "quad" -> muscle == MuscleGroup.QUADS
            "", "hamstring", "hams" -> muscle == MuscleGroup.HAMSTRINGS
            "glute", "booty" -> muscle == MuscleGroup.GLUTES
            "calf" -> muscle == MuscleGroup.CALVES
            "core" -> muscle == MuscleGroup.ABS || muscle == MuscleGroup.OBLIQUES || muscle == MuscleGroup.LOWER_BACK
            "" -> muscle == MuscleGroup.ABS
            "traps", "trap" -> muscle == MuscleGroup.UPPER_TRAPS || muscle == MuscleGroup.MID_BACK
            else -> false
        }
    }

    /**
     * Aliases are short keywords, so abbreviation matches are legitimately
     * valuable -- but only as a fallback. A strong match in the real name
     * must not lose to a loose alias hit.
     */
    private fun scoreAlias(query: String, alias: String): Int {
        val strict = scoreCandidate(query, alias)
        if (strict <= 0) return 0
        if (alias == query) return strict - 15
        val qWords = query.split(*charArrayOf()).filter(String::isNotEmpty)
        val aWords = alias.split(*charArrayOf()).filter(String::isNotEmpty)
        // Word-initials alias: a multi-word alias whose initials spell out the
        // query is an initialism -- a designed lookup, worth near-literal name credit.
        if (qWords.size == 1 && query.length >= 2 && aWords.size >= 2 &&
            aWords.map { it.first() }.joinToString("") == query
        ) return strict - 15
        val coverage = query.length.toDouble() / alias.length
        val wordCoverage = qWords.size.toDouble() / aWords.size.coerceAtLeast(1)
        return when {
            // A "strong" alias hit that covers only a sliver of a long phrase
            // is a false friend; full strength would win over real name
            // searches via the max-wins rule.
            strict >= STRONG_MATCH_THRESHOLD && coverage < 0.2 && wordCoverage < 0.3 -> minOf(strict - 150, 420)
            // Strong alias hits give up more ground so literal name matches stay ahead.
            strict >= STRONG_MATCH_THRESHOLD -> (strict - 150).coerceAtLeast(1)
            else -> (strict - 40).coerceAtLeast(1)
        }
    }

    internal fun scoreCandidate(query: String, candidate: String): Int {
        if (query.isEmpty() || candidate.isEmpty()) return 0
        if (candidate == query) return 1000
        if (candidate.startsWith(query)) return (850 - minOf(candidate.length - query.length, 60))

        val candidateWords = candidate.split(*charArrayOf()).filter { it.isNotEmpty() }
        val queryWords = query.split(*charArrayOf()).filter { it.isNotEmpty() }

        // Initialism: single abbreviated token whose letters match word starts
        if (queryWords.size == 1 && query.length >= 2 && candidateWords.size >= 2) {
            val initials = candidateWords.map { it.first() }.joinToString("")
            if (initials == query) return 820
            if (initials.startsWith(query)) return 760
        }

        // Word match: every query word equals or prefixes some candidate word
        if (queryWords.isNotEmpty()) {
            var total = 0
            var allMatched = true
            for (qw in queryWords) {
                when {
                    candidateWords.any { it == qw } -> total += 160
                    candidateWords.any { it.startsWith(qw) } -> total += 130
                    else -> {
                        allMatched = false
                        break
                    }
                }
            }
            if (allMatched) return 540 + minOf(total, 260)
        }

        val substringIndex = candidate.indexOf(query)
        if (substringIndex >= 0) {
            val atWordStart = substringIndex == 0 || candidate[substringIndex - 1] == ' '
            return if (atWordStart) 520 - minOf(substringIndex * 4, 80) else 410 - minOf(substringIndex * 3, 60)
        }

        // Every query word contained somewhere inside a candidate word.
        if (queryWords.size >= 2 && queryWords.all { candidateWords.any { w -> w.contains(it) } }) {
            return 415
        }

        // Word-by-word fuzzy — capped below substring matches
        if (queryWords.size == 1 && query.length >= 4) {
            // Only the leading query+1 letters of each word are compared.
            var bestDist = 99
            var bestWordIdx = -1
            candidateWords.forEachIndexed { idx, word ->
                val probe = if (word.length > query.length + 1) word.take(query.length + 1) else word
                val dist = damerauLevenshtein(query, probe)
                if (dist < bestDist) { bestDist = dist; bestWordIdx = idx }
            }
            if (bestDist <= 1) return if (bestWordIdx == 0) 400 else 380
            if (bestDist == 2 && query.length >= 6) return 260
        } else if (queryWords.size >= 2) {
            // At most one query word may rely on a fuzzy match.
            var fuzzyWords = 0
            val allFuzzy = queryWords.all { qw ->
                if (candidateWords.any { it.startsWith(qw) }) return@all true
                val compareLength = qw.length + 1
                val dist = if (qw.length < 4 || candidateWords.isEmpty()) 99
                else candidateWords.minOf { word ->
                    val probe = if (word.length > compareLength) word.take(compareLength) else word
                    damerauLevenshtein(qw, probe)
                }
                if (dist <= 1) fuzzyWords++
                dist <= 1
            }
            if (allFuzzy && fuzzyWords <= 1) return 360
        }

        return subsequenceScore(query.replace(" ", ""), candidate)
    }

    /**
     * Fuzzy subsequence for short abbreviations.
     * Requires at least 3 characters for a meaningful match and scores based on contiguity.
     */
    private fun subsequenceScore(query: String, candidate: String): Int {
        if (query.length < 3) return 0 // Too short for reliable subsequence

        val compactBuilder = StringBuilder(candidate.length)
        val wordStarts = BooleanArray(candidate.length)
        candidate.forEachIndexed { index, character ->
            if (character != ' ') {
                wordStarts[compactBuilder.length] = index == 0 || candidate[index - 1] == ' '
                compactBuilder.append(character)
            }
        }
        val compactCandidate = compactBuilder.toString()
        if (query.length > compactCandidate.length) return 0

        var queryIndex = 0
        var firstMatch = -1
        var lastMatch = -1
        var maxContiguousRun = 0
        var currentRun = 0

        for (compactIndex in compactCandidate.indices) {
            if (compactCandidate[compactIndex] == query[queryIndex]) {
                if (firstMatch == -1) firstMatch = compactIndex
                lastMatch = compactIndex
                queryIndex++
                currentRun++
                if (currentRun > maxContiguousRun) maxContiguousRun = currentRun
                if (queryIndex == query.length) break
            } else {
                currentRun = 0
            }
        }

        if (queryIndex < query.length) return 0
        
        // Enforce tight grouping (window size is not too much larger than query length)
        val matchWindow = lastMatch - firstMatch + 1
        if (matchWindow > query.length * 2 + 2) return 0
        // Scattered single-character matches should not count as fuzzy matches
        // unless the letters are highly contiguous
        if (!wordStarts[firstMatch] && maxContiguousRun < 2) return 0

        // Score calculation
        val compactness = query.length.toDouble() / matchWindow
        val compactnessScore = (compactness * 100).toInt()

        val wordAlignmentBonus = when {
            firstMatch == 0 -> 60
            wordStarts[firstMatch] -> 35
            else -> 0
        }

        // Lowered baseline for subsequences to keep them behind strong contains/initialism matches
        val baseScore = 180 + (maxContiguousRun * 20) + compactnessScore + wordAlignmentBonus

        return minOf(baseScore, 410)
    }

    private fun damerauLevenshtein(a: String, b: String): Int {
        val lenA = a.length
        val lenB = b.length
        val dp = Array(lenA + 1) { IntArray(lenB + 1) }
        for (i in 0..lenA) dp[i][0] = i
        for (j in 0..lenB) dp[0][j] = j
        
        for (i in 1..lenA) {
            for (j in 1..lenB) {
                val cost = if (a[i - 1] == b[j - 1]) 0 else 1
                var best = minOf(
                    dp[i - 1][j] + 1,
                    dp[i][j - 1] + 1,
                    dp[i - 1][j - 1] + cost
                )
                if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1]) {
                    best = minOf(best, dp[i - 2][j - 2] + 1)
                }
                dp[i][j] = best
            }
        }
        return dp[lenA][lenB]
    }

    private fun normalize(text: String): String {
        return text
            .lowercase(Locale.ROOT)
            .replace('-', ' ')
            .replace(Regex(""), "")
            .replace(Regex(""), " ")
            .trim()
    }
}
