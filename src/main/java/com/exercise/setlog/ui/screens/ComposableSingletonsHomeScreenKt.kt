/*
 * Holds seven prebuilt composable bodies for the home screen. Three are row contents that draw a
 * 16 dp icon, a 6 dp gap and a label for setting a location, changing it, or looking up an
 * address. The other four are bare icons in two pairs, SaveAlt and FileUpload, and each pair
 * appears once without a content description and once with one. Each body is wrapped once by
 * composableLambdaInstance under a fixed key and stored in a val, so reading the field returns the
 * same object on each composition. Inside, every body first checks whether the composer may skip
 * it, then draws between optional trace events.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.SaveAlt
import androidx.compose.material.icons.filled.Search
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
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

// Composable lambdas of the home screen, created once and shared by every call site.
internal object `ComposableSingletons$HomeScreenKt` {
  /**
   * Row content that ignores its RowScope receiver. The icon has no content description, so it is
   * treated as decoration next to its text, and the spacer keeps icon and label 6 dp apart.
   */
  internal val lambda_1: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(287237846, false, { _: RowScope, composer: Composer, changed: Int ->
    if ((changed and 17) == 16 && composer.skipping) {
      // When the changed flags show nothing forcing a rerun and the composer is skipping, jumping
      // to the group end keeps the last output instead of redrawing it.
      composer.skipToGroupEnd()
    } else {
      // Trace start and end sit behind the same isTraceInProgress check, so they are emitted as a
      // pair and only while a trace is being recorded.
      if (isTraceInProgress()) {
        traceEventStart(287237846, changed, -1, "com.exercise.setlog.ui.screens.ComposableSingletons\$HomeScreenKt.lambda-1.<anonymous> (HomeScreen.kt:922)")
      }
      IconKt.Icon_ww6aTOc(Icons.Filled.LocationOn, null as String?, Modifier.size(16.dp), 0L, composer, 432, 8)
      SpacerKt.Spacer(Modifier.width(6.dp), composer, 6)
      // All style arguments are null or zero here, so the label carries no styling of its own.
      TextKt.Text__4IGK_g("Set Gym Location", null as Modifier?, 0L, 0L, null as FontStyle?, null, null as FontFamily?, 0L, null as TextDecoration?, null, 0L, 0, false, 0, 0, null, null as TextStyle?, composer, 6, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Uses the same icon, gap and label layout as lambda_1, but with a Check icon and the text
   * Change Gym Location.
   */
  internal val lambda_2: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-516342956, false, { _: RowScope, composer: Composer, changed: Int ->
    if ((changed and 17) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-516342956, changed, -1, "com.exercise.setlog.ui.screens.ComposableSingletons\$HomeScreenKt.lambda-2.<anonymous> (HomeScreen.kt:927)")
      }
      IconKt.Icon_ww6aTOc(Icons.Filled.Check, null as String?, Modifier.size(16.dp), 0L, composer, 432, 8)
      SpacerKt.Spacer(Modifier.width(6.dp), composer, 6)
      TextKt.Text__4IGK_g("Change Gym Location", null as Modifier?, 0L, 0L, null as FontStyle?, null, null as FontFamily?, 0L, null as TextDecoration?, null, 0L, 0, false, 0, 0, null, null as TextStyle?, composer, 6, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Bare SaveAlt icon with a null content description, so accessibility services pass over it.
   * This body takes only a composer and changed flags, which is why its skip check masks
   * differently from the row bodies.
   */
  internal val lambda_3: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1236520731, false, { composer: Composer, changed: Int ->
    if ((changed and 3) == 2 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(1236520731, changed, -1, "com.exercise.setlog.ui.screens.ComposableSingletons\$HomeScreenKt.lambda-3.<anonymous> (HomeScreen.kt:941)")
      }
      IconKt.Icon_ww6aTOc(Icons.Filled.SaveAlt, null as String?, null as Modifier?, 0L, composer, 48, 12)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }) as Function2<Composer, Int, Unit>

  /**
   * Same SaveAlt icon as lambda_3, but labelled Backup so that screen readers can announce it.
   */
  internal val lambda_4: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-411234848, false, { composer: Composer, changed: Int ->
    if ((changed and 3) == 2 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-411234848, changed, -1, "com.exercise.setlog.ui.screens.ComposableSingletons\$HomeScreenKt.lambda-4.<anonymous> (HomeScreen.kt:939)")
      }
      IconKt.Icon_ww6aTOc(Icons.Filled.SaveAlt, "Backup", null as Modifier?, 0L, composer, 48, 12)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }) as Function2<Composer, Int, Unit>

  /**
   * FileUpload counterpart of lambda_3, with no description.
   */
  internal val lambda_5: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1752067361, false, { composer: Composer, changed: Int ->
    if ((changed and 3) == 2 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(1752067361, changed, -1, "com.exercise.setlog.ui.screens.ComposableSingletons\$HomeScreenKt.lambda-5.<anonymous> (HomeScreen.kt:951)")
      }
      IconKt.Icon_ww6aTOc(Icons.Filled.FileUpload, null as String?, null as Modifier?, 0L, composer, 48, 12)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }) as Function2<Composer, Int, Unit>

  /**
   * FileUpload icon labelled Restore for accessibility; it pairs with lambda_5 the way lambda_4
   * pairs with lambda_3.
   */
  internal val lambda_6: Function2<Composer, Int, Unit> =
      composableLambdaInstance(263042052, false, { composer: Composer, changed: Int ->
    if ((changed and 3) == 2 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(263042052, changed, -1, "com.exercise.setlog.ui.screens.ComposableSingletons\$HomeScreenKt.lambda-6.<anonymous> (HomeScreen.kt:949)")
      }
      IconKt.Icon_ww6aTOc(Icons.Filled.FileUpload, "Restore", null as Modifier?, 0L, composer, 48, 12)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }) as Function2<Composer, Int, Unit>

  /**
   * Row content with a Search icon and the Look Up Address label, built the same way as lambda_1.
   */
  internal val lambda_7: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-2028341884, false, { _: RowScope, composer: Composer, changed: Int ->
    if ((changed and 17) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-2028341884, changed, -1, "com.exercise.setlog.ui.screens.ComposableSingletons\$HomeScreenKt.lambda-7.<anonymous> (HomeScreen.kt:1198)")
      }
      IconKt.Icon_ww6aTOc(Icons.Filled.Search, null as String?, Modifier.size(16.dp), 0L, composer, 432, 8)
      SpacerKt.Spacer(Modifier.width(6.dp), composer, 6)
      TextKt.Text__4IGK_g("Look Up Address", null as Modifier?, 0L, 0L, null as FontStyle?, null, null as FontFamily?, 0L, null as TextDecoration?, null, 0L, 0, false, 0, 0, null, null as TextStyle?, composer, 6, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }) as Function3<RowScope, Composer, Int, Unit>
}
