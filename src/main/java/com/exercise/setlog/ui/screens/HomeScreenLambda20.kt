/*
 * Stores a view model, eleven navigation callbacks and three Int flags, fixed at construction.
 * Each call with a Composer and an Int forwards these to homeScreenContent, adding the two call
 * arguments last.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.runtime.Composer
import com.exercise.setlog.ui.viewmodel.SetLogViewModel
import kotlin.jvm.functions.Function2

// キャプチャした引数とフラグで HomeScreen 内のラムダ本体を呼び出す
class HomeScreenLambda20(
    private val viewModel: SetLogViewModel,
    private val onStartSession: () -> Unit,
    private val onManageCatalog: () -> Unit,
    private val onManageTemplates: () -> Unit,
    private val onManageMenus: () -> Unit,
    private val onStartFromMenu: () -> Unit,
    private val onOpenPlanning: () -> Unit,
    private val onResumeSession: (Long) -> Unit,
    private val onOpenHistory: () -> Unit,
    private val onOpenProgressCompany: (String) -> Unit,
    private val onOpenProgress: (String) -> Unit,
    private val onBack: () -> Unit,
    private val flags: Int,
    private val flags1: Int,
    private val flags2: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * Only composer and changedParam vary between calls; the rest repeat each time. Order is
     * positional. onOpenProgressCompany and onOpenProgress share one type, as do most () -> Unit
     * callbacks, so a reordering would compile unnoticed.
     */
    override fun invoke(composer: Composer?, changedParam: Int) = homeScreenContent(
        viewModel,
        onStartSession,
        onManageCatalog,
        onManageTemplates,
        onManageMenus,
        onStartFromMenu,
        onOpenPlanning,
        onResumeSession,
        onOpenHistory,
        onOpenProgressCompany,
        onOpenProgress,
        onBack,
        flags,
        flags1,
        flags2,
        composer,
        changedParam,
    )
}
