/*
 * Wraps an activity as a no-argument function that returns its default ViewModel factory, read at
 * each call.
 */
package com.exercise.setlog

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * activity 의 defaultViewModelProviderFactory 를 반환하는 함수 구현.
 */
class ViewModelFactoryProvider(
    private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
