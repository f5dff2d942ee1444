package com.exercise.setlog.domain

/** Display units for run distance/pace. */
enum class DistanceUnit(val label: String) {
    MI("mi"), KM("km");

    /**
     * With only two units, toggling twice returns the starting unit.
     */
    fun toggle(): DistanceUnit = if (this == MI) KM else MI
}
