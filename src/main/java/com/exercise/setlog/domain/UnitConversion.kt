/*
 * Converts between stored units (pounds, miles, seconds per mile) and the selected display unit,
 * and formats weights, distances, pace and speed as text. Input conversions back to storage round
 * the result, to 2 decimals of a pound or 3 decimals of a mile. Display formatting rounds
 * separately. Pace and speed are derived from a stored distance and a duration, and both return a
 * dash when either is too small.
 */
package com.exercise.setlog.domain

import java.util.Locale

import kotlin.math.round

/**
 * Weights are held in **pounds** and distances in **miles**; displayed values are converted using this object.
 */
object UnitConversion {

    /** Pounds per kilogram. */
    const val LBS_PER_KG = 2.2046226218

    /** International statute mile ↔ kilometre (exact definition). */
    const val KM_PER_MILE = 1.609344

    /**
     * Returns the unrounded converted value; formatWeight rounds it only for display.
     */
    fun lbsToDisplay(lbs: Double, unit: WeightUnit): Double = when (unit) {
        WeightUnit.LB -> lbs
        WeightUnit.KG -> lbs / LBS_PER_KG
    }

    /**
     * Kilogram input is rounded to 2 decimals of pounds, e.g. 20 kg × 2.2046226218 = 44.092…
     * becomes 44.09 lb.
     */
    fun displayToLbs(value: Double, unit: WeightUnit): Double = when (unit) {
        WeightUnit.LB -> value
        WeightUnit.KG -> roundToDecimals(value * LBS_PER_KG, 2)
    }

    /** Rounds to one decimal place and formats with [AutoPopulateEngine.fmtNum]. */
    fun formatWeight(lbs: Double, unit: WeightUnit): String {
        // Example: 100 lb shown in KG is 45.359… and rounds to 45.4 before formatting.
        val v = roundToDecimals(lbsToDisplay(lbs, unit), 1)
        return AutoPopulateEngine.fmtNum(v)
    }

    fun milesToDisplay(miles: Double, unit: DistanceUnit): Double = when (unit) {
        DistanceUnit.MI -> miles
        DistanceUnit.KM -> miles * KM_PER_MILE
    }

    fun displayToMiles(value: Double, unit: DistanceUnit): Double = when (unit) {
        DistanceUnit.MI -> value
        // Stored miles keep three decimals, e.g. 5 km / 1.609344 = 3.10686 becomes 3.107 mi.
        DistanceUnit.KM -> roundToDecimals(value / KM_PER_MILE, 3)
    }

    /** Distance text without trailing `mi`/`km`. */
    fun formatDistance(miles: Double, unit: DistanceUnit): String {
        val v = roundToDecimals(milesToDisplay(miles, unit), 2)
        return when {
            // The remainder tests run on the value already rounded to two places; a whole value
            // such as 5.0 prints as 5.
            v % 1.0 == 0.0 -> v.toInt().toString()
            (v * 10.0) % 1.0 == 0.0 -> String.format(Locale.US, "%.1f", v)
            else -> String.format(Locale.US, "%.2f", v)
        }
    }

    /** Pace seconds stored per mile; convert for display/input in selected unit. */
    fun paceSecPerMileToDisplay(secPerMi: Int, unit: DistanceUnit): Int = when (unit) {
        DistanceUnit.MI -> secPerMi
        // Seconds per kilometre are fewer than per mile, e.g. 480 s/mi becomes round(480 /
        // 1.609344) = 298 s/km.
        DistanceUnit.KM -> round(secPerMi / KM_PER_MILE).toInt()
    }

    fun displayPaceToSecPerMile(secPerUnit: Int, unit: DistanceUnit): Int = when (unit) {
        DistanceUnit.MI -> secPerUnit
        DistanceUnit.KM -> round(secPerUnit * KM_PER_MILE).toInt()
    }

    fun formatPaceForUnit(distanceMiles: Double, durationSeconds: Int, unit: DistanceUnit): String {
        val distDisp = milesToDisplay(distanceMiles, unit)
        // At most 0.01 display units of distance, or a non-positive duration, yields a dash
        // instead of dividing by a tiny or zero value.
        if (distDisp <= 0.01 || durationSeconds <= 0) return "—"
        // Capped at 3599 seconds so minutes stay below 60; e.g. 1800 s over 3 mi gives 600 s,
        // printed as 10:00 followed by the unit label.
        val secPerDispUnit = round(durationSeconds / distDisp).toInt().coerceAtMost(3599)
        val minutes = secPerDispUnit / 60
        val seconds = secPerDispUnit % 60
        return String.format(Locale.US, "%d:%02d /%s", minutes, seconds, unit.label)
    }

    fun formatSpeedForUnit(distanceMiles: Double, durationSeconds: Int, unit: DistanceUnit): String {
        val distDisp = milesToDisplay(distanceMiles, unit)
        if (distDisp <= 0.01 || durationSeconds <= 0) return "—"
        // Speed is display distance per hour, e.g. 6.2 mi in 3000 s is 6.2 / 0.8333 ≈ 7.4 mph.
        val hours = durationSeconds / 3600.0
        val speed = distDisp / hours
        val label = if (unit == DistanceUnit.MI) "mph" else "km/h"
        return String.format(Locale.US, "%.1f %s", speed, label)
    }

    /**
     * Scales by 10 to the power decimals, rounds with kotlin.math.round (ties go to the even
     * neighbour), then scales back.
     */
    private fun roundToDecimals(value: Double, decimals: Int): Double {
        var mult = 1.0
        repeat(decimals) { mult *= 10.0 }
        return round(value * mult) / mult
    }

    /** Maps a pound step to a kilogram step. */
    fun kgStepForLbStep(lbStep: Double): Double = when {
        // Returns fixed steps rather than converted values, e.g. a 10 lb step gives 5 kg.
        lbStep <= 2.5 -> 1.25
        lbStep <= 5.0 -> 2.5
        else -> 5.0
    }
}
