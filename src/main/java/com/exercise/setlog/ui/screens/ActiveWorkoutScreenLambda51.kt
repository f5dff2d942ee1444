/*
 * Captures five values, including a MutableState and a Double, and hands them to
 * activeWorkoutScreen51 when invoked with no arguments. Unlike the two-argument wrappers beside
 * it, it receives no composer or change flags and only forwards what it captured.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.runtime.MutableState
import com.exercise.setlog.ui.viewmodel.ActiveExerciseInput

// Calls the lambda body with the captured values.
class ActiveWorkoutScreenLambda51 : Function0<Any> {
    val onValue1: (Any?) -> Any?
    val input: ActiveExerciseInput
    val amount: Double
    val onValue2: (Any?) -> Any?
    val state: MutableState<*>

    constructor(onValue1: (Any?) -> Any?, input: ActiveExerciseInput, amount: Double, onValue2: (Any?) -> Any?, state: MutableState<*>) {
        this.onValue1 = onValue1
        this.input = input
        this.amount = amount
        this.onValue2 = onValue2
        this.state = state
    }

    override fun invoke(): Any {
        return activeWorkoutScreen51(this.onValue1, this.input, this.amount, this.onValue2, this.state)
    }
}
