/*
 * Lists the two weight units, each with a display label.
 */
package com.exercise.setlog.domain

enum class WeightUnit(val label: String) {
    LB("lb"),
    KG("kg");

    fun toggle(): WeightUnit = if (this == LB) KG else LB
}
