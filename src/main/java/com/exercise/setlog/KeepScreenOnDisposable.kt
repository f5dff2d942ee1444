package com.exercise.setlog

import androidx.compose.runtime.DisposableEffectResult

/**
 * dispose 시 화면 켜짐 유지 플래그(FLAG_KEEP_SCREEN_ON)를 해제한다.
 */
class KeepScreenOnDisposable(
    private val activity: MainActivity,
) : DisposableEffectResult {
    /**
     * This runs when the owning DisposableEffect leaves composition or its keys change.
     */
    override fun dispose() {
        activity.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
