/*
 * Packages a draft slot, its callback and eight pieces of form state into a no-argument function
 * object, so a click handler can call runRoutineBuilderAction later.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.runtime.MutableState
import com.exercise.setlog.domain.DistanceUnit
import com.exercise.setlog.domain.WeightUnit

internal class RoutineBuilderAction(private val callback: Function1<DraftRoutineSlot, Unit>, private val slot: DraftRoutineSlot, private val state1: MutableState<String>, private val state2: MutableState<String>, private val state3: MutableState<String>, private val state4: MutableState<WeightUnit>, private val state5: MutableState<String>, private val state6: MutableState<String>, private val state7: MutableState<String>, private val state8: MutableState<DistanceUnit>) : Function0<Any> {
    override fun invoke(): Any {
        // Arguments go through in constructor order: state4 is the weight unit, state8 is the
        // distance unit, and the rest are text.
        return runRoutineBuilderAction(callback, slot, state1, state2, state3, state4, state5, state6, state7, state8);
    }
}
