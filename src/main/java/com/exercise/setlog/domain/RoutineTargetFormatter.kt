/*
 * Turns a routine's run goal or an item's targets into short text. Null fields are skipped and the
 * rest are joined with a middle dot in a fixed order. Numbers go through AutoPopulateEngine.fmtNum
 * and paces through RunMetricsEngine.formatPaceSeconds. When every field is null, the result is an
 * empty string.
 */
package com.exercise.setlog.domain

import com.exercise.setlog.data.model.RoutineEntity
import com.exercise.setlog.data.model.RoutineItemEntity
import kotlin.math.abs

object RoutineTargetFormatter {
    fun formatRunGoal(r: RoutineEntity): String {
        val parts = mutableListOf<String>()
        r.targetDistanceMiles?.let {
            // Distances within 0.06 of 3.1 or within 0.08 of 6.2 read as race names, e.g. 3.14
            // gives 5K (3.1 mi).
            parts += if (abs(it - 3.1) < 0.06) "5K (3.1 mi)" else if (abs(it - 6.2) < 0.08)
                "10K (6.2 mi)" else "${AutoPopulateEngine.fmtNum(it)} mi"
        }
        r.targetDurationMinutes?.let { parts += "$it min" }
        r.targetPaceSecondsPerMile?.let {
            parts += RunMetricsEngine.formatPaceSeconds(it)
        }
        return parts.joinToString(" · ")
    }

    fun formatItemTarget(item: RoutineItemEntity): String {
        val parts = mutableListOf<String>()
        // Only one branch runs: sets with reps give 3 × 10, sets alone give 1 set or 4 sets, and
        // reps alone give 12 reps.
        when {
            item.targetSets != null && item.targetReps != null ->
                parts += "${item.targetSets} × ${item.targetReps}"
            item.targetSets != null ->
                parts += "${item.targetSets}${if (item.targetSets == 1) " set" else " sets"}"
            item.targetReps != null -> parts += "${item.targetReps} reps"
        }
        item.targetWeightLbs?.let { parts += "${AutoPopulateEngine.fmtNum(it)} lb" }
        item.targetDistanceMiles?.let {
            // Unlike formatRunGoal, only the 5K match is checked here, and it drops the mile
            // figure.
            parts += if (abs(it - 3.1) < 0.06) "5K" else "${AutoPopulateEngine.fmtNum(it)} mi"
        }
        item.targetDurationMinutes?.let { parts += "$it min" }
        item.targetPaceSecondsPerMile?.let {
            parts += RunMetricsEngine.formatPaceSeconds(it)
        }
        return parts.joinToString(" · ")
    }
}
