/*
 * Draws the progress screen's Back arrow, tinted with getTextPrimary and described as Back, as a
 * singleton Function2 object that takes a composer and changed flags.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.IconKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.exercise.setlog.ui.theme.getTextPrimary

internal object ProgressScreenLambda1 : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    // Bypasses the body when the changed flags allow skipping and the composer is skipping, so the
    // icon is not redrawn.
    if ((changed and 3) == 2 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-1274565639, changed, -1, "com.exercise.setlog.ui.screens.ComposableSingletons\$ProgressScreenKt.lambda-1.<anonymous> (ProgressScreen.kt:152)")
      }
      IconKt.Icon_ww6aTOc(Icons.AutoMirrored.Filled.ArrowBack, "Back", null as Modifier?, getTextPrimary(), composer, 3120, 4)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
