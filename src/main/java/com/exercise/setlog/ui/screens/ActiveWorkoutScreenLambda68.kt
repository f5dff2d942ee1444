/*
 * Captures thirty-two values for a screen lambda and replays them into activeWorkoutScreen68 on
 * every two-argument invoke. These are seven data values, twenty-two callbacks and three Ints. The
 * constructor copies each parameter into a read-only property of the same name. invoke passes them
 * back in that order and then appends the composer and Int it is given. Because every field is a
 * val, a caller wanting different values must build a new instance.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.runtime.Composer
import com.exercise.setlog.data.model.RoutineEntity
import com.exercise.setlog.timer.RestTimerSnapshot
import com.exercise.setlog.ui.viewmodel.ActiveExerciseInput

// Calls the lambda body with the captured values and the composer.
class ActiveWorkoutScreenLambda68 : Function2<Any, Any, Any> {
    val input: ActiveExerciseInput
    val snapshot: RestTimerSnapshot
    val items: List<*>
    val title: String
    val flag1: Boolean
    val entity: RoutineEntity
    val flag2: Boolean
    /**
     * The eleven () -> Any? and eleven (Any?) -> Any? properties are interleaved in the exact
     * order activeWorkoutScreen68 takes them. Their numbers count within each type, not position,
     * so onValue3 sits right after onAction3.
     */
    val onAction1: () -> Any?
    val onAction2: () -> Any?
    val onValue1: (Any?) -> Any?
    val onValue2: (Any?) -> Any?
    val onAction3: () -> Any?
    val onValue3: (Any?) -> Any?
    val onValue4: (Any?) -> Any?
    val onValue5: (Any?) -> Any?
    val onValue6: (Any?) -> Any?
    val onValue7: (Any?) -> Any?
    val onValue8: (Any?) -> Any?
    val onValue9: (Any?) -> Any?
    val onAction4: () -> Any?
    val onAction5: () -> Any?
    val onValue10: (Any?) -> Any?
    val onAction6: () -> Any?
    val onAction7: () -> Any?
    val onAction8: () -> Any?
    val onAction9: () -> Any?
    val onAction10: () -> Any?
    val onValue11: (Any?) -> Any?
    val onAction11: () -> Any?
    val index1: Int
    /**
     * index1 to index3 are the last captured values and sit directly before the composer arguments
     * in the forwarded call.
     */
    val index2: Int
    val index3: Int

    /**
     * Parameter order is the contract with invoke. With eleven callbacks of each function type
     * plus two Booleans, a swapped pair still type-checks but routes events to the wrong handler.
     */
    constructor(input: ActiveExerciseInput, snapshot: RestTimerSnapshot, items: List<*>, title: String, flag1: Boolean, entity: RoutineEntity, flag2: Boolean, onAction1: () -> Any?, onAction2: () -> Any?, onValue1: (Any?) -> Any?, onValue2: (Any?) -> Any?, onAction3: () -> Any?, onValue3: (Any?) -> Any?, onValue4: (Any?) -> Any?, onValue5: (Any?) -> Any?, onValue6: (Any?) -> Any?, onValue7: (Any?) -> Any?, onValue8: (Any?) -> Any?, onValue9: (Any?) -> Any?, onAction4: () -> Any?, onAction5: () -> Any?, onValue10: (Any?) -> Any?, onAction6: () -> Any?, onAction7: () -> Any?, onAction8: () -> Any?, onAction9: () -> Any?, onAction10: () -> Any?, onValue11: (Any?) -> Any?, onAction11: () -> Any?, index1: Int, index2: Int, index3: Int) {
        this.input = input
        this.snapshot = snapshot
        this.items = items
        this.title = title
        this.flag1 = flag1
        this.entity = entity
        this.flag2 = flag2
        this.onAction1 = onAction1
        this.onAction2 = onAction2
        this.onValue1 = onValue1
        this.onValue2 = onValue2
        this.onAction3 = onAction3
        this.onValue3 = onValue3
        this.onValue4 = onValue4
        this.onValue5 = onValue5
        this.onValue6 = onValue6
        this.onValue7 = onValue7
        this.onValue8 = onValue8
        this.onValue9 = onValue9
        this.onAction4 = onAction4
        this.onAction5 = onAction5
        this.onValue10 = onValue10
        this.onAction6 = onAction6
        this.onAction7 = onAction7
        this.onAction8 = onAction8
        this.onAction9 = onAction9
        this.onAction10 = onAction10
        this.onValue11 = onValue11
        this.onAction11 = onAction11
        this.index1 = index1
        this.index2 = index2
        this.index3 = index3
    }

    override fun invoke(composer: Any, changed: Any): Any {
        // The composer and flag come in as Any and are cast here. A value of another type throws
        // ClassCastException before activeWorkoutScreen68 runs.
        return activeWorkoutScreen68(this.input, this.snapshot, this.items, this.title, this.flag1, this.entity, this.flag2, this.onAction1, this.onAction2, this.onValue1, this.onValue2, this.onAction3, this.onValue3, this.onValue4, this.onValue5, this.onValue6, this.onValue7, this.onValue8, this.onValue9, this.onAction4, this.onAction5, this.onValue10, this.onAction6, this.onAction7, this.onAction8, this.onAction9, this.onAction10, this.onValue11, this.onAction11, this.index1, this.index2, this.index3, composer as Composer, changed as Int)
    }
}
