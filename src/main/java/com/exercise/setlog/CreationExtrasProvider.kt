package com.exercise.setlog

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * CreationExtras 를 반환하는 함수 구현.
 * extrasProducer 가 없거나 null 을 반환하면 activity 의 기본 extras 를 사용한다.
 */
class CreationExtrasProvider(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity,
) : () -> CreationExtras {
    /**
     * The fallback applies only when extrasProducer itself is null. Its return type cannot be
     * null.
     */
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
