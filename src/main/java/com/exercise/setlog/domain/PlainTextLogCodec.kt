package com.exercise.setlog.domain

import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.SetEntryEntity
import com.exercise.setlog.data.model.WorkoutSessionWithDetails
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Converts between the plain-text workout log and session data. Dates are written without a year,
 * so `parse` infers the year from a reference date when reading them back.
 */
object PlainTextLogCodec {

    private val dateMdRegex = Regex("""^(\d{1,2})/(\d{1,2})(?:/(\d{2,4}))?$""")
    private val dateIsoRegex = Regex("""^(\d{4})-(\d{1,2})-(\d{1,2})$""")

    private val weightTokenRegex = Regex("""^(\d+(?:\.\d+)?)\s*(?:lbs?|lb)$""", RegexOption.IGNORE_CASE)
    private val repsTokenRegex = Regex("""^(\d+)\s*x$""", RegexOption.IGNORE_CASE)
    private val distanceTokenRegex = Regex("""^(\d+(?:\.\d+)?)\s*(?:mi|miles?)$""", RegexOption.IGNORE_CASE)
    private val durationTokenRegex = Regex("""^(\d+(?:\.\d+)?)\s*(?:min|mins|m)$""", RegexOption.IGNORE_CASE)
    // `format` writes a set's own note in parentheses after its reps or cardio: "10x (felt easy)".
    private val setNoteSuffixRegex =
        Regex("""^(.+?(?:x|mi|miles?|mins?|m))\s+\((.*)\)$""", RegexOption.IGNORE_CASE)
    private val inlineWeightSuffixRegex =
        Regex("""^(.+?)\s+(\d+(?:\.\d+)?\s*(?:lbs?|lb))$""", RegexOption.IGNORE_CASE)

    fun parse(
        rawText: String,
        referenceDate: LocalDate = LocalDate.now()
    ): List<ParsedWorkoutSession> {
        // Lines are trimmed here, so indentation and trailing spaces never affect date, location
        // or exercise detection.
        val lines = rawText.lines().map { it.trim() }
        val result = mutableListOf<ParsedWorkoutSession>()

        var currentDate: LocalDate? = null
        var currentLocation: String? = null
        var currentExercises = mutableListOf<ParsedExerciseEntry>()

        // Only emits a session that has a date and at least one exercise or a non-blank location,
        // so a date line followed by nothing is dropped.
        fun flushSession() {
            val date = currentDate ?: return
            if (currentExercises.isNotEmpty() || !currentLocation.isNullOrBlank()) {
                result.add(
                    ParsedWorkoutSession(
                        date,
                        currentLocation?.ifBlank { null } ?: "Unassigned",
                        currentExercises.toList()
                    )
                )
            }
            currentDate = null
            currentLocation = null
            currentExercises = mutableListOf()
        }

        for (line in lines) {
            if (line.isBlank()) continue

            val parsedDate = tryParseDate(line, referenceDate)
            if (parsedDate != null) {
                flushSession()
                currentDate = parsedDate
                continue
            }

            // Lines before the first date line are ignored.
            if (currentDate == null) continue

            // The first line after a date that has no period and no number-with-unit is taken as
            // the location.
            if (currentLocation == null && !looksLikeExerciseLine(line)) {
                currentLocation = line.trimEnd('.')
                continue
            }

            val entry = parseExerciseLine(line) ?: continue
            currentExercises.add(entry)
        }

        flushSession()
        return result
    }

    private fun tryParseDate(line: String, refDate: LocalDate): LocalDate? {
        // A line that matches a date pattern but is not a real date (e.g. 2/30) yields null and is
        // then parsed as a location or exercise line.
        dateIsoRegex.matchEntire(line)?.let { m ->
            val year = m.groupValues[1].toInt()
            val month = m.groupValues[2].toInt()
            val day = m.groupValues[3].toInt()
            return runCatching { LocalDate.of(year, month, day) }.getOrNull()
        }

        val m = dateMdRegex.matchEntire(line) ?: return null
        val month = m.groupValues[1].toInt()
        val day = m.groupValues[2].toInt()
        val yearGroup = m.groupValues[3]

        val year = when {
            yearGroup.length == 4 -> yearGroup.toInt()
            // Two-digit years are always read as 2000s, e.g. "3/4/23" becomes 2023-03-04.
            yearGroup.length == 2 -> 2000 + yearGroup.toInt()
            else -> {
                // A year-less date takes the latest year in which it is real and at most a week
                // after the reference date. With reference 2024-01-03, "12/28" becomes 2023-12-28;
                // with reference 2025-03-10, "2/29" becomes 2024-02-29.
                (refDate.year downTo refDate.year - 8).firstOrNull { year ->
                    val candidate = runCatching { LocalDate.of(year, month, day) }.getOrNull()
                    candidate != null && !candidate.isAfter(refDate.plusDays(7))
                } ?: refDate.year
            }
        }
        return runCatching { LocalDate.of(year, month, day) }.getOrNull()
    }

    private fun looksLikeExerciseLine(line: String): Boolean {
        return line.lowercase().contains('.') ||
            line.contains(Regex("""\b\d+\s*(x|lbs?|mi|min)\b""", RegexOption.IGNORE_CASE))
    }

    internal fun parseExerciseLine(line: String): ParsedExerciseEntry? {
        // Split on period when it is NOT a decimal separator (digit on each side).
        // Periods followed by whitespace or end of line always split, even after a digit (e.g. "10x.").
        val rawParts = Regex("""(?<!\d)\.(?!\d)|(?<=\D)\.(?=\s|$)|(?<=\d)\.(?=\s|$)""")
            .split(line)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        if (rawParts.isEmpty()) return null

        // The first period-separated part is the exercise name. A trailing weight such as "Bench
        // 135lbs" is split off as the first token.
        val name = rawParts.first()
        val rawTokens = mutableListOf<String>()

        val inline = inlineWeightSuffixRegex.matchEntire(name)
        val exerciseName: String
        if (inline != null) {
            exerciseName = inline.groupValues[1].trim()
            rawTokens.add(inline.groupValues[2].trim())
        } else {
            exerciseName = name
        }
        rawTokens.addAll(rawParts.drop(1))

        if (exerciseName.isBlank()) return null

        val sets = mutableListOf<ParsedSet>()
        val notes = mutableListOf<String>()
        var distanceMiles: Double? = null
        var durationSeconds: Int? = null
        var rawWeight: Double? = null
        var weightPending = false
        var noteStarted = false
        var cardioNote: String? = null

        // `format` writes each cardio set as one token, "2mi 20min". A distance or duration that is
        // already pending closes that set first, so "2mi 20min. 1mi 10min" gives two sets while
        // "2mi. 20min" stays one.
        fun addCardio(distance: Double?, duration: Int?, note: String?) {
            if ((distance != null && distanceMiles != null) || (duration != null && durationSeconds != null)) {
                sets.add(ParsedSet(null, null, distanceMiles, durationSeconds, cardioNote))
                distanceMiles = null
                durationSeconds = null
                cardioNote = null
            }
            distance?.let { distanceMiles = it }
            duration?.let { durationSeconds = it }
            note?.let { cardioNote = it }
        }

        // A weight carries forward to every later reps token until another weight appears.
        // "135lbs. 10x. 8x" gives two sets at 135.
        for (token in rawTokens) {
            // Once any token is unrecognised, it and every later token are kept as notes, even if
            // they look like sets.
            if (noteStarted) { notes.add(token); continue }

            val noted = setNoteSuffixRegex.matchEntire(token)
            val measures = noted?.groupValues?.get(1) ?: token
            val setNote = noted?.groupValues?.get(2)
            val w = weightTokenRegex.matchEntire(measures)
            val r = repsTokenRegex.matchEntire(measures)
            val dm = distanceTokenRegex.matchEntire(measures)
            val du = durationTokenRegex.matchEntire(measures)

            when {
                w != null -> {
                    rawWeight = w.groupValues[1].toDoubleOrNull()
                    weightPending = true
                }
                r != null -> {
                    // A reps count too large for Int skips the token instead of failing the line.
                    val reps = r.groupValues[1].toIntOrNull() ?: continue
                    sets.add(ParsedSet(rawWeight, reps, null, null, setNote))
                    weightPending = false
                }
                dm != null -> addCardio(dm.groupValues[1].toDoubleOrNull(), null, setNote)
                // Minutes become whole seconds, truncated: 2.5min gives 150, 1.01min gives 60.
                du != null -> addCardio(null, du.groupValues[1].toDoubleOrNull()?.let { (it * 60).toInt() }, setNote)
                else -> {
                    // Whitespace fallback: "147lbs 10x" or " 147lbs 10x "
                    val parts = measures.split(Regex("""\s+"""))
                    val anyUnmatched = parts.any {
                        !(weightTokenRegex.matches(it) || repsTokenRegex.matches(it) ||
                            distanceTokenRegex.matches(it) || durationTokenRegex.matches(it))
                    }
                    if (anyUnmatched) {
                        notes.add(token)
                        noteStarted = true
                    } else {
                        parts.forEach { part ->
                            weightTokenRegex.matchEntire(part)?.let { m ->
                                rawWeight = m.groupValues[1].toDoubleOrNull()
                                weightPending = true
                            }
                            repsTokenRegex.matchEntire(part)?.let { m ->
                                val reps = m.groupValues[1].toIntOrNull() ?: return@let
                                sets.add(ParsedSet(rawWeight, reps, null, null, setNote))
                                weightPending = false
                            }
                            distanceTokenRegex.matchEntire(part)?.let { m ->
                                addCardio(m.groupValues[1].toDoubleOrNull(), null, setNote)
                            }
                            durationTokenRegex.matchEntire(part)?.let { m ->
                                addCardio(null, m.groupValues[1].toDoubleOrNull()?.let { (it * 60).toInt() }, setNote)
                            }
                        }
                    }
                }
            }
        }

        // Cardio entry if distance or duration present
        val isCardio = distanceMiles != null || durationSeconds != null
        // The last pending distance/duration becomes the last cardio set. Any reps sets already
        // collected stay.
        if (isCardio) {
            sets.add(ParsedSet(null, null, distanceMiles, durationSeconds, cardioNote))
        } else if (weightPending && rawWeight != null && sets.isEmpty()) {
            // Orphan weight token with no reps — record weight-only so it isn't silently lost
            sets.add(ParsedSet(rawWeight, null, null, null))
        }

        // Cardio wins over the name check, so "Assisted run. 2mi" is CARDIO.
        val type = when {
            isCardio -> ExerciseType.CARDIO
            exerciseName.contains("assist", ignoreCase = true) -> ExerciseType.ASSISTED
            sets.any { it.rawWeightLbs != null } -> ExerciseType.WEIGHTED
            else -> ExerciseType.BODYWEIGHT
        }

        return ParsedExerciseEntry(
            exerciseName,
            type,
            sets,
            notes.joinToString(". ")
        )
    }

    fun format(
        sessions: List<WorkoutSessionWithDetails>,
        zoneId: ZoneId = ZoneId.systemDefault()
    ): String {
        val dateFormatter = DateTimeFormatter.ofPattern("M/d", Locale.US)
        // Sessions are separated by one blank line, newest first.
        return sessions
            .sortedByDescending { it.session.startedAt }
            .joinToString("\n\n") { swd ->
                val date = Instant.ofEpochMilli(swd.session.startedAt)
                    .atZone(zoneId)
                    .toLocalDate()
                // Only month/day is written, and `parse` re-infers the year. A blank location is
                // written as "Unassigned".
                val header = "${date.format(dateFormatter)}\n${swd.session.locationNameSnapshot.ifBlank { "Unassigned" }}"
                val body = swd.orderedExercises.joinToString("\n") { ex ->
                    formatExerciseLine(ex.exercise.name, ex.exercise.type, ex.orderedSets, ex.sessionExercise.sessionNote)
                }
                if (body.isBlank()) header else "$header\n$body"
            }
    }

    private fun formatExerciseLine(
        name: String,
        type: ExerciseType,
        sets: List<SetEntryEntity>,
        note: String
    ): String = buildString {
        append(name)
        when (type) {
            ExerciseType.CARDIO -> sets.forEach { set ->
                val dist = set.distanceMiles?.let { "${AutoPopulateEngine.fmtNum(it)}mi" }
                // Durations are stored in seconds and written as minutes, e.g. 90 becomes 1.5 via
                // fmtNum.
                val dur = set.durationSeconds?.let { "${AutoPopulateEngine.fmtNum(it / 60.0)}min" }
                val dd = listOfNotNull(dist, dur).joinToString(" ")
                // A cardio set with neither distance nor duration writes nothing.
                if (dd.isBlank()) return@forEach
                val suffix = if (set.note.isNullOrBlank()) "" else " (${set.note})"
                append(". ").append(dd).append(suffix)
            }
            ExerciseType.BODYWEIGHT -> sets.forEach { set ->
                set.reps?.let { r ->
                    val suffix = if (set.note.isNullOrBlank()) "" else " (${set.note})"
                    append(". ").append(r).append("x").append(suffix)
                }
            }
            ExerciseType.WEIGHTED, ExerciseType.ASSISTED -> {
                var lastWeight: Double? = null
                sets.forEach { set ->
                    val w = set.rawWeightLbs
                    // Weight is written only when it changes, matching how `parse` carries a
                    // weight forward. 135x10, 135x8, 155x5 is written "135lbs. 10x. 8x. 155lbs.
                    // 5x".
                    if (w != null && w != lastWeight) {
                        append(". ").append(AutoPopulateEngine.fmtNum(w)).append("lbs")
                        lastWeight = w
                    }
                    set.reps?.let { r ->
                        val suffix = if (set.note.isNullOrBlank()) "" else " (${set.note})"
                        append(". ").append(r).append("x").append(suffix)
                    }
                }
            }
        }
        // Every line ends with a period. The session note follows it after a space.
        append(".")
        if (note.isNotBlank()) append(" ").append(note)
    }
}
