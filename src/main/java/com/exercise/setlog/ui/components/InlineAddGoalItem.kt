/*
 * Builds a lazy-list item lambda that shows InlineAddGoalChip wired to onOpenGoals.
 */
package com.exercise.setlog.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private fun InlineAddGoalItem(onOpenGoals: () -> Unit): @Composable LazyItemScope.() -> Unit = {
    InlineAddGoalChip(onOpenGoals)
}
