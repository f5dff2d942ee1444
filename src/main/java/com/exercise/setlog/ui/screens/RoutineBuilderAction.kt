package com.exercise.setlog.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Forwards its ten captured values unchanged to runRoutineBuilderAction; their order must match
 * that function's parameters.
 */
internal class RoutineBuilderAction(private val callback: Function1<*, *>, private val slot: DraftRoutineSlot, private val state1: MutableState<*>, private val state2: MutableState<*>, private val state3: MutableState<*>, private val state4: MutableState<*>, private val state5: MutableState<*>, private val state6: MutableState<*>, private val state7: MutableState<*>, private val state8: MutableState<*>) : Function0<Any> {
    override fun invoke(): Any {
        return runRoutineBuilderAction(callback, slot, state1, state2, state3, state4, state5, state6, state7, state8);
    }
}
