/*
 * Stores one set of data-sync sheet values and callbacks so that the sheet content can be run
 * later as a plain two-argument function. Implementing Function2<Composer, Int, Unit> lets an
 * instance go wherever a function taking a Composer and an Int is expected. All properties are
 * vals, so every call forwards the same references.
 */
package com.exercise.setlog.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.exercise.setlog.companion.DesktopCompanionState
import com.exercise.setlog.health.HealthConnectStatus

// Passes all captured arguments, followed by the composer and the int argument, on to dataSyncSheetContent.
class DataSyncSheetLambda(
    val status: HealthConnectStatus,
    val enabled: Boolean,
    val onAction1: () -> Unit,
    val onAction2: () -> Unit,
    val onAction3: () -> Unit,
    val onAction4: () -> Unit,
    val onAction5: () -> Unit,
    val onAction6: () -> Unit,
    val onAction7: () -> Unit,
    val modifier: Modifier,
    val flag1: Boolean,
    val flag2: Boolean,
    val onAction8: () -> Unit,
    val onAction9: () -> Unit,
    val onAction10: () -> Unit,
    val onAction11: () -> Unit,
    val onAction12: () -> Unit,
    val companionState: DesktopCompanionState,
    val flag3: Boolean,
    val count: Int,
    val onSelect: (Any) -> Unit,
    val onAction13: () -> Unit,
    val onAction14: () -> Unit,
    val onAction15: () -> Unit,
    val onChange1: (Any) -> Unit,
    val onChange2: (Any) -> Unit,
    val selectedDays: Int?,
    val onChange3: (Any) -> Unit,
    val value1: Int,
    val value2: Int,
    val value3: Int,
    val value4: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The Composer and changed values come from the caller and are passed on unread.
     */
    override operator fun invoke(composer: Composer, changed: Int): Unit {
        // Arguments are positional, and many share types, such as () -> Unit, Boolean and Int.
        // Swapping two of them still compiles but wires the wrong callback or value.
        return dataSyncSheetContent(
            status, enabled, onAction1, onAction2, onAction3, onAction4, onAction5, onAction6, onAction7, modifier, flag1, flag2, onAction8, onAction9, onAction10, onAction11, onAction12, companionState, flag3, count, onSelect, onAction13, onAction14, onAction15, onChange1, onChange2, selectedDays, onChange3, value1, value2, value3, value4, composer, changed
        )
    }
}
