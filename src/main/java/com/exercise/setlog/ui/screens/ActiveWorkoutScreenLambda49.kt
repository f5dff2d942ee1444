/*
 * Keeps fourteen values captured for a screen lambda and passes them into activeWorkoutScreen49
 * each time the two-argument invoke runs. The constructor stores each value once in a read-only
 * property. invoke forwards them in declaration order and then appends the composer and the Int it
 * receives, so every call sees the values fixed at construction.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.runtime.Composer
import com.exercise.setlog.timer.RestTimerSnapshot
import com.exercise.setlog.ui.viewmodel.ActiveExerciseInput

// Calls the lambda body with the captured values and the composer.
class ActiveWorkoutScreenLambda49 : Function2<Any, Any, Any> {
    val input: ActiveExerciseInput
    val snapshot: RestTimerSnapshot
    val items: List<*>
    val flag: Boolean
    val onAction1: () -> Any?
    val onAction2: () -> Any?
    val onAction3: () -> Any?
    val onAction4: () -> Any?
    val onAction5: () -> Any?
    val onAction6: () -> Any?
    val onValue1: (Any?) -> Any?
    val onValue2: (Any?) -> Any?
    val index1: Int
    val index2: Int

    /**
     * Parameter order must match the argument order in invoke. Six parameters share the type () ->
     * Any?, so swapping two would still compile but would wire up the wrong callback.
     */
    constructor(input: ActiveExerciseInput, snapshot: RestTimerSnapshot, items: List<*>, flag: Boolean, onAction1: () -> Any?, onAction2: () -> Any?, onAction3: () -> Any?, onAction4: () -> Any?, onAction5: () -> Any?, onAction6: () -> Any?, onValue1: (Any?) -> Any?, onValue2: (Any?) -> Any?, index1: Int, index2: Int) {
        this.input = input
        this.snapshot = snapshot
        this.items = items
        this.flag = flag
        this.onAction1 = onAction1
        this.onAction2 = onAction2
        this.onAction3 = onAction3
        this.onAction4 = onAction4
        this.onAction5 = onAction5
        this.onAction6 = onAction6
        this.onValue1 = onValue1
        this.onValue2 = onValue2
        this.index1 = index1
        this.index2 = index2
    }

    override fun invoke(composer: Any, changed: Any): Any {
        // Both arguments arrive typed as Any, so a composer that is not a Composer, or a flag that
        // is not an Int, throws ClassCastException here.
        return activeWorkoutScreen49(this.input, this.snapshot, this.items, this.flag, this.onAction1, this.onAction2, this.onAction3, this.onAction4, this.onAction5, this.onAction6, this.onValue1, this.onValue2, this.index1, this.index2, composer as Composer, changed as Int)
    }
}
