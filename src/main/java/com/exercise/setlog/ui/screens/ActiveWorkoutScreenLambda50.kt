/*
 * Keeps fifteen captured values, three of them Ints, and forwards them to activeWorkoutScreen50
 * whenever invoke is called with a composer and an Int. Fields are assigned once in the
 * constructor and never reassigned, so repeated calls pass identical arguments. Only the composer
 * and the Int vary between calls.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.runtime.Composer
import com.exercise.setlog.ui.viewmodel.ActiveExerciseInput

// Calls the lambda body with the captured values and the composer.
class ActiveWorkoutScreenLambda50 : Function2<Any, Any, Any> {
    val input: ActiveExerciseInput
    val flag1: Boolean
    val flag2: Boolean
    val onAction1: () -> Any?
    val onAction2: () -> Any?
    val onAction3: () -> Any?
    val onValue1: (Any?) -> Any?
    val onAction4: () -> Any?
    val onAction5: () -> Any?
    val onAction6: () -> Any?
    val onAction7: () -> Any?
    val onAction8: () -> Any?
    val index1: Int
    val index2: Int
    val index3: Int

    /**
     * invoke relies on this exact order. Eight parameters are () -> Any? and both flags are
     * Boolean, so a reordering goes unnoticed by the compiler and silently swaps behaviour.
     */
    constructor(input: ActiveExerciseInput, flag1: Boolean, flag2: Boolean, onAction1: () -> Any?, onAction2: () -> Any?, onAction3: () -> Any?, onValue1: (Any?) -> Any?, onAction4: () -> Any?, onAction5: () -> Any?, onAction6: () -> Any?, onAction7: () -> Any?, onAction8: () -> Any?, index1: Int, index2: Int, index3: Int) {
        this.input = input
        this.flag1 = flag1
        this.flag2 = flag2
        this.onAction1 = onAction1
        this.onAction2 = onAction2
        this.onAction3 = onAction3
        this.onValue1 = onValue1
        this.onAction4 = onAction4
        this.onAction5 = onAction5
        this.onAction6 = onAction6
        this.onAction7 = onAction7
        this.onAction8 = onAction8
        this.index1 = index1
        this.index2 = index2
        this.index3 = index3
    }

    override fun invoke(composer: Any, changed: Any): Any {
        // Captured values go first and the composer and Int go last. Each argument is cast from
        // Any and fails with ClassCastException if it has a different runtime type.
        return activeWorkoutScreen50(this.input, this.flag1, this.flag2, this.onAction1, this.onAction2, this.onAction3, this.onValue1, this.onAction4, this.onAction5, this.onAction6, this.onAction7, this.onAction8, this.index1, this.index2, this.index3, composer as Composer, changed as Int)
    }
}
