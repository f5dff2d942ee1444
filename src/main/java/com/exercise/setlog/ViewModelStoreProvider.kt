package com.exercise.setlog

import androidx.activity.ComponentActivity

/**
 * activity 의 viewModelStore 를 반환하는 함수 구현.
 */
class ViewModelStoreProvider(
    private val activity: ComponentActivity,
) : () -> androidx.lifecycle.ViewModelStore {
    /**
     * The store is read at call time, so this can be handed out before the store is needed.
     */
    override fun invoke(): androidx.lifecycle.ViewModelStore = activity.viewModelStore
}
