/*
 * Encodes a weekly schedule as a 7-bit mask with one bit per weekday, and formats it. bitFor sets
 * the bit layout that isScheduledOn, toggleDay and formatDaysShort all rely on. orderedDays fixes
 * a Monday-first display order.
 */
package com.exercise.setlog.domain

import java.time.DayOfWeek

object RoutineScheduleUtils {
    // Ordered Monday first.
    private val orderedDays = listOf(
        DayOfWeek.MONDAY,
        DayOfWeek.TUESDAY,
        DayOfWeek.WEDNESDAY,
        DayOfWeek.THURSDAY,
        DayOfWeek.FRIDAY,
        DayOfWeek.SATURDAY,
        DayOfWeek.SUNDAY
    )

    fun getOrderedDays(): List<DayOfWeek> = orderedDays

    /**
     * Monday maps to bit 0 (value 1) and Sunday to bit 6 (value 64), so a full week is 127.
     */
    fun bitFor(day: DayOfWeek): Int = 1 shl (day.value - 1)

    fun isScheduledOn(mask: Int, day: DayOfWeek): Boolean = (mask and bitFor(day)) != 0

    /**
     * Xor flips only this day's bit, so toggling twice restores the mask.
     */
    fun toggleDay(mask: Int, day: DayOfWeek): Int = mask xor bitFor(day)

    /**
     * Tuesday and Thursday share a letter, as do Saturday and Sunday, so these labels alone don't
     * identify a day.
     */
    fun shortLabel(day: DayOfWeek): String = when (day) {
        DayOfWeek.MONDAY -> "M"
        DayOfWeek.TUESDAY -> "T"
        DayOfWeek.WEDNESDAY -> "W"
        DayOfWeek.THURSDAY -> "T"
        DayOfWeek.FRIDAY -> "F"
        DayOfWeek.SATURDAY -> "S"
        DayOfWeek.SUNDAY -> "S"
    }

    fun threeLetterLabel(day: DayOfWeek): String = when (day) {
        DayOfWeek.MONDAY -> "Mon"
        DayOfWeek.TUESDAY -> "Tue"
        DayOfWeek.WEDNESDAY -> "Wed"
        DayOfWeek.THURSDAY -> "Thu"
        DayOfWeek.FRIDAY -> "Fri"
        DayOfWeek.SATURDAY -> "Sat"
        DayOfWeek.SUNDAY -> "Sun"
    }

    fun formatDaysShort(mask: Int): String {
        if (mask == 0) return ""
        // Output follows Monday-first order, e.g. mask 65 gives Mon/Sun.
        return orderedDays.filter { isScheduledOn(mask, it) }.joinToString("/") { threeLetterLabel(it) }
    }
}
