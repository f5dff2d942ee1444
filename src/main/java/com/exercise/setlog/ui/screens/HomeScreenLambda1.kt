/*
 * Wraps twelve captured values, several of them MutableState holders, as a no-argument function
 * whose invoke hands them all to homeScreenLambda. Because the holders themselves are kept rather
 * than their contents, homeScreenLambda reads and writes whatever each state holds at call time.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.exercise.setlog.location.Coordinates
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3
import kotlinx.coroutines.CoroutineScope

// キャプチャした値で HomeScreen 内のラムダ本体を呼び出す
class HomeScreenLambda1(
    private val content: Function3<PaddingValues, Composer, Int, Unit>,
    private val coordinates: Coordinates,
    private val gpsFix: MutableState<*>,
    private val locationError: MutableState<String?>,
    private val hasLocationPermission: MutableState<Boolean>,
    private val homeCoordinator: CoroutineScope,
    private val showDataSyncSheet: MutableState<Boolean>,
    private val backupUri: MutableState<*>,
    private val backupError: MutableState<String?>,
    private val showRestoreConfirm: MutableState<Boolean>,
    private val restoreError: Function2<*, *, *>,
    private val pendingRestoreUri: MutableState<*>,
) : Function0<Unit> {
    /**
     * Arguments are positional and mirror the constructor order, so homeScreenLambda's parameters
     * must keep that order. For example, swapping locationError with backupError, or
     * showDataSyncSheet with showRestoreConfirm, still compiles because their types match.
     */
    override fun invoke() = homeScreenLambda(
        content,
        coordinates,
        gpsFix,
        locationError,
        hasLocationPermission,
        homeCoordinator,
        showDataSyncSheet,
        backupUri,
        backupError,
        showRestoreConfirm,
        restoreError,
        pendingRestoreUri,
    )
}
