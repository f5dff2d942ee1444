/*
 * Supplies six prebuilt composable bodies for the outdoor run screen: a Back arrow icon and five
 * row contents labelled Treadmill, Pause, Resume, Save Run and Discard run. Each is wrapped once
 * by composableLambdaInstance with its own key and stored in a val, so reading the field returns
 * the same object across compositions. Colors come from the theme getters getTextPrimary,
 * getTextSecondary, getAccentAmber and getDangerCoral. Those getters are called inside the bodies,
 * so their current values are read each time a body runs. Each body checks whether it may skip,
 * then draws its icon, spacer and text between optional trace events.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.IconKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.exercise.setlog.ui.theme.getAccentAmber
import com.exercise.setlog.ui.theme.getDangerCoral
import com.exercise.setlog.ui.theme.getTextPrimary
import com.exercise.setlog.ui.theme.getTextSecondary

// Composable lambdas of the outdoor run screen, created once and shared by every call site.
internal object `ComposableSingletons$OutdoorRunScreenKt` {
  /**
   * Back arrow tinted with getTextPrimary and described as Back, so screen readers can announce
   * the control. The auto-mirrored icon flips under right-to-left layouts.
   */
  internal val lambda_1: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1811875348, false, { composer: Composer, changed: Int ->
    if ((changed and 3) == 2 && composer.skipping) {
      // Skips redrawing when the changed flags allow it and the composer is skipping; otherwise
      // the body runs in full.
      composer.skipToGroupEnd()
    } else {
      // Trace events are emitted as a matched pair and only while a trace is being recorded.
      if (isTraceInProgress()) {
        traceEventStart(1811875348, changed, -1, "com.exercise.setlog.ui.screens.ComposableSingletons\$OutdoorRunScreenKt.lambda-1.<anonymous> (OutdoorRunScreen.kt:109)")
      }
      IconKt.Icon_ww6aTOc(Icons.AutoMirrored.Filled.ArrowBack, "Back", null as Modifier?, getTextPrimary(), composer, 3120, 4)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }) as Function2<Composer, Int, Unit>

  /**
   * Text-only row content that draws Treadmill at 13 sp in medium weight and the secondary text
   * color. The RowScope receiver is not used.
   */
  internal val lambda_2: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1039499872, false, { _: RowScope, composer: Composer, changed: Int ->
    if ((changed and 17) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(1039499872, changed, -1, "com.exercise.setlog.ui.screens.ComposableSingletons\$OutdoorRunScreenKt.lambda-2.<anonymous> (OutdoorRunScreen.kt:147)")
      }
      TextKt.Text__4IGK_g("Treadmill", null as Modifier?, getTextSecondary(), 13.sp, null as FontStyle?, FontWeight.Medium, null as FontFamily?, 0L, null as TextDecoration?, null, 0L, 0, false, 0, 0, null, null as TextStyle?, composer, 200070, 0, 131026)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Pause draws both its icon and its label in getAccentAmber, with an 8 dp gap where the other
   * icon rows use 6 dp, and a 16 sp bold label.
   */
  internal val lambda_3: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1478318137, false, { _: RowScope, composer: Composer, changed: Int ->
    if ((changed and 17) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(1478318137, changed, -1, "com.exercise.setlog.ui.screens.ComposableSingletons\$OutdoorRunScreenKt.lambda-3.<anonymous> (OutdoorRunScreen.kt:330)")
      }
      // The icon has no description, leaving the Pause label as the spoken name.
      IconKt.Icon_ww6aTOc(Icons.Filled.Pause, null as String?, null as Modifier?, getAccentAmber(), composer, 3120, 4)
      SpacerKt.Spacer(Modifier.width(8.dp), composer, 6)
      TextKt.Text__4IGK_g("Pause", null as Modifier?, getAccentAmber(), 16.sp, null as FontStyle?, FontWeight.Bold, null as FontFamily?, 0L, null as TextDecoration?, null, 0L, 0, false, 0, 0, null, null as TextStyle?, composer, 200070, 0, 131026)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Resume passes 0L for icon tint, text color and text size, so unlike Pause it sets no color or
   * size here. Its PlayArrow icon has no description, leaving the Resume label beside it as the
   * spoken name.
   */
  internal val lambda_4: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(749770530, false, { _: RowScope, composer: Composer, changed: Int ->
    if ((changed and 17) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(749770530, changed, -1, "com.exercise.setlog.ui.screens.ComposableSingletons\$OutdoorRunScreenKt.lambda-4.<anonymous> (OutdoorRunScreen.kt:357)")
      }
      IconKt.Icon_ww6aTOc(Icons.Filled.PlayArrow, null as String?, null as Modifier?, 0L, composer, 48, 12)
      SpacerKt.Spacer(Modifier.width(6.dp), composer, 6)
      // Only FontWeight.Bold is set on the label; color and size stay 0L.
      TextKt.Text__4IGK_g("Resume", null as Modifier?, 0L, 0L, null as FontStyle?, FontWeight.Bold, null as FontFamily?, 0L, null as TextDecoration?, null, 0L, 0, false, 0, 0, null, null as TextStyle?, composer, 196614, 0, 131038)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Save Run copies the Resume layout with a Check icon, and the two pass identical style
   * arguments. Changing the style of one leaves them mismatched unless both are edited.
   */
  internal val lambda_5: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1839055477, false, { _: RowScope, composer: Composer, changed: Int ->
    if ((changed and 17) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-1839055477, changed, -1, "com.exercise.setlog.ui.screens.ComposableSingletons\$OutdoorRunScreenKt.lambda-5.<anonymous> (OutdoorRunScreen.kt:372)")
      }
      IconKt.Icon_ww6aTOc(Icons.Filled.Check, null as String?, null as Modifier?, 0L, composer, 48, 12)
      SpacerKt.Spacer(Modifier.width(6.dp), composer, 6)
      TextKt.Text__4IGK_g("Save Run", null as Modifier?, 0L, 0L, null as FontStyle?, FontWeight.Bold, null as FontFamily?, 0L, null as TextDecoration?, null, 0L, 0, false, 0, 0, null, null as TextStyle?, composer, 196614, 0, 131038)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Discard run is plain text in getDangerCoral with no icon, which sets it apart from the Save
   * Run content.
   */
  internal val lambda_6: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(2020402649, false, { _: RowScope, composer: Composer, changed: Int ->
    if ((changed and 17) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(2020402649, changed, -1, "com.exercise.setlog.ui.screens.ComposableSingletons\$OutdoorRunScreenKt.lambda-6.<anonymous> (OutdoorRunScreen.kt:388)")
      }
      TextKt.Text__4IGK_g("Discard run", null as Modifier?, getDangerCoral(), 0L, null as FontStyle?, null, null as FontFamily?, 0L, null as TextDecoration?, null, 0L, 0, false, 0, 0, null, null as TextStyle?, composer, 390, 0, 131066)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }) as Function3<RowScope, Composer, Int, Unit>
}
