/*
 * Cleans pasted JSON, decides which of two import formats it holds, and builds the instruction
 * text that asks a language model to produce such JSON. decodeAuto first runs stripMarkdownFences
 * to take out fences or surrounding prose. It then parses the root object and looks at its keys to
 * choose between JsonBackupCodec and the SetLogImportV1 serializer. The only shared state is the
 * JSON configuration and the fence regex, and neither is changed after setup. buildLlmImportPrompt
 * ends its text with a separator line, so the raw log appended after it becomes the data to
 * convert.
 */
package com.exercise.setlog.domain

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

object SetLogImportCodec {
    /**
     * The lenient, unknown-key-tolerant parser accepts model output with extra fields.
     * `encodeDefaults = true` keeps default-valued fields, such as the format tag, in encoded output.
     */
    private val json = Json {
        // Pretty printing applies only to encoded output, so encode returns indented, multi-line
        // JSON.
        prettyPrint = true
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }

    /** Capturing group holds the inner JSON of a fenced code block. */
    private val fencedBlockRegex = Regex(
        pattern = "```(?:json|JSON)?\\s*\\r?\\n?([\\s\\S]*?)\\r?\\n?```",
        options = setOf(RegexOption.MULTILINE),
    )

    /**
     * Uses the shared configuration, so the result is indented and keeps default-valued fields
     * such as the format tag.
     */
    fun encode(payload: SetLogImportV1): String =
        json.encodeToString(SetLogImportV1.serializer(), payload)

    fun stripMarkdownFences(raw: String): String {
        // The byte-order mark is removed explicitly, so the brace checks below see the first real
        // character.
        var text = raw.removePrefix("\uFEFF").trim()
        if (text.isEmpty()) return text

        // The non-greedy group means the first fenced block wins when several exist, and the
        // language tag is optional. For example, "Here:\n```json\n{..}\n```" yields "{..}".
        fencedBlockRegex.find(text)?.let { match ->
            return match.groupValues[1].trim()
        }

        // Without fences, text is cut from the first opening brace to the last closing brace, so
        // "Sure! {"a":1} Done." becomes {"a":1}. If no such pair exists, the trimmed text is
        // returned as is and fails later at parsing.
        if (!text.startsWith("{") || !text.endsWith("}")) {
            val start = text.indexOf('{')
            val end = text.lastIndexOf('}')
            if (start >= 0 && end > start) {
                text = text.substring(start, end + 1).trim()
            }
        }

        return text
    }

    fun decodeAuto(rawJson: String): DecodedJsonPayload {
        val cleaned = stripMarkdownFences(rawJson)
        if (cleaned.isBlank()) throw IllegalArgumentException("JSON input is empty")

        // Malformed text throws from parseToJsonElement, while a root array or primitive is
        // rejected here.
        val root = json.parseToJsonElement(cleaned) as? JsonObject
            ?: throw IllegalArgumentException("Expected a JSON object at root")

        // jsonPrimitive throws if "format" holds an object or array, and a JSON null gives a null
        // format.
        val format = root["format"]?.jsonPrimitive?.contentOrNull
        val hasFullSessionKey = root.containsKey("sessionExercises")
        // True only if at least one sessions entry is an object that contains "exercises".
        val hasSessionsWithExercises = (root["sessions"] as? JsonArray)?.any { element ->
            (element as? JsonObject)?.containsKey("exercises") == true
        } == true
        val hasImportOnlyTopLevelCollections = root.containsKey("gyms") ||
            root.containsKey("exerciseCues") ||
            root.containsKey("runs")

        // A format tag matching FORMAT_V1, ignoring case, always selects the nested import, and a
        // null tag never matches. Without the tag, the presence of sessionExercises picks the full
        // backup. Otherwise the full backup is chosen only if neither nested sessions nor
        // import-only collections appear. So {"sessions":[]} decodes as a backup, while
        // {"sessions":[{"exercises":[]}]} decodes as a nested import.
        val shouldDecodeAsFullBackup = format.equals(SetLogImportV1.FORMAT_V1, ignoreCase = true)
            .not() &&
            (hasFullSessionKey || (!hasSessionsWithExercises && !hasImportOnlyTopLevelCollections))

        return if (shouldDecodeAsFullBackup) {
            // Both branches decode the cleaned text again instead of reusing the parsed root.
            DecodedJsonPayload.FullBackup(JsonBackupCodec.decode(cleaned))
        } else {
            DecodedJsonPayload.NestedImport(json.decodeFromString(SetLogImportV1.serializer(), cleaned))
        }
    }

    fun buildLlmImportPrompt(
        existingExerciseNames: List<String>,
        existingGymNames: List<String>,
    ): String {
        // Blank names are dropped, trimmed duplicates removed, and the names sorted, so the cap
        // keeps the alphabetically first 25. Duplicate removal is case-sensitive.
        val topGyms = existingGymNames.mapNotNull { it.trim().takeIf(String::isNotEmpty) }
            .distinct()
            .sorted()
            .take(25)
        // The same cleanup applies here, with the cap at 150 exercise names.
        val topExercises = existingExerciseNames.mapNotNull { it.trim().takeIf(String::isNotEmpty) }
            .distinct()
            .sorted()
            .take(150)

        return buildString {
            appendLine("Convert my workout log below into valid Set Log `setlog-import-v1` JSON.")
            appendLine()
            appendLine("Output ONLY raw JSON matching this compact shape (omit optional keys if unknown):")
            // trimIndent removes the shared leading indentation, so the example shape starts at
            // column zero in the prompt.
            appendLine(
                """
                {
                  "format": "setlog-import-v1",
                  "gyms": [{"name": "Office Gym", "defaultCableMultiplier": 0.5}],
                  "exerciseCues": [{"exercise": "Face Pulls", "pinnedCues": "Pull to forehead, pause 1s", "defaultRestSeconds": 60}],
                  "equipmentProfiles": [{"exercise": "Face Pulls", "gym": "Office Gym", "machineName": "", "weightMultiplier": 0.5, "settings": {"Pulley": "14", "Attachment": "Rope"}}],
                  "sessions": [
                    {
                      "date": "2026-03-14",
                      "time": "17:30",
                      "durationMinutes": 55,
                      "gym": "Office Gym",
                      "routineName": "Upper A",
                      "notes": "Felt strong today",
                      "exercises": [
                        {
                          "name": "Overhead Press",
                          "type": "WEIGHTED",
                          "machineName": "",
                          "note": "Slight pause at bottom",
                          "settings": {"Bench": "85°"},
                          "sets": [{"weightLbs": 95, "reps": 8, "restSeconds": 120, "note": "optional per-set remark or notch e.g. Lvl 9"}]
                        }
                      ]
                    }
                  ],
                  "runs": [
                    {
                      "date": "2026-03-15",
                      "time": "08:00",
                      "title": "Morning 5K",
                      "isOutdoor": true,
                      "distanceMiles": 3.11,
                      "durationSeconds": 1620,
                      "elevationGainFeet": 120,
                      "avgHeartRateBpm": 154,
                      "maxHeartRateBpm": 172,
                      "notes": "Easy aerobic pace"
                    }
                  ]
                }
                """.trimIndent()
            )
            appendLine()
            appendLine("Rules:")
            appendLine("- Dates MUST be ISO `YYYY-MM-DD`; optional `time` is 24h local `HH:mm`.")
            appendLine("- Convert weights to `weightLbs` (kg * 2.20462, rounded to nearest 0.5) and distances to `distanceMiles` (km / 1.60934).")
            appendLine("- `type` is one of `WEIGHTED`, `BODYWEIGHT`, `ASSISTED`, `CARDIO`.")
            appendLine("- Expand shorthand sets (e.g. `3x10 @ 135` -> 3 separate objects in `sets`).")
            appendLine("- Put timeless form cues in `exerciseCues[].pinnedCues`; workout-level remarks in `sessions[].notes` or `exercises[].note`; per-set remarks or mid-workout bench/notch changes (e.g. `Lvl 9`, `Lvl 6`, `minimal rest`) in `sets[].note`.")
            appendLine("- Put machine/bench/seat/pulley/pin setups in inline `exercises[].settings` (key-value strings).")
            appendLine("- Repeating the same exercise twice in one session is supported and preserved in order.")
            appendLine("- Runs: put ALL runs (both outdoor with `isOutdoor: true` and treadmill with `isOutdoor: false`) ONLY in top-level `runs[]` — do NOT duplicate the same run as a `Run` exercise inside `sessions[]` on mixed lift+run days.")
            appendLine("- Reuse my existing gym and exercise names verbatim whenever they match.")
            appendLine("- Return ONLY raw JSON with no explanation.")
            appendLine()
            // Each name line, with its blank line, appears only when its list is non-empty after
            // cleanup.
            if (topGyms.isNotEmpty()) {
                appendLine("My existing gyms: ${topGyms.joinToString(", ")}")
                appendLine()
            }
            if (topExercises.isNotEmpty()) {
                appendLine("My existing exercises: ${topExercises.joinToString(", ")}")
                appendLine()
            }
            appendLine("Here is my raw workout data to convert:")
            appendLine("---")
        }
    }
}
