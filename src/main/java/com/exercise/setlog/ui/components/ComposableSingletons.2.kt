package com.exercise.setlog.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Piece of ComposableSingletons (ComposableSingletons.kt): the DataSyncSheet bodies, whose
// DataSyncSheetLambda1-14 are not in the build yet.
internal object ComposableSingletons {
    // ── DataSyncSheet ──────────────────────────────────────────────────────────

    object DataSyncSheetKt {
        /**
         * As a var, this field can be reassigned at runtime, and readers get whatever value it
         * holds at that moment.
         */
        internal var lambda_1: @Composable RowScope.() -> Unit = DataSyncSheetLambda1

        internal var lambda_2: @Composable RowScope.() -> Unit = DataSyncSheetLambda2

        /**
         * lambda_3 and lambda_4 have no RowScope receiver, so they fit plain composable slots
         * rather than row content.
         */
        internal var lambda_3: @Composable () -> Unit = DataSyncSheetLambda3

        internal var lambda_4: @Composable () -> Unit = DataSyncSheetLambda4

        internal var lambda_5: @Composable RowScope.() -> Unit = DataSyncSheetLambda5

        internal var lambda_6: @Composable RowScope.() -> Unit = DataSyncSheetLambda6

        internal var lambda_7: @Composable RowScope.() -> Unit = DataSyncSheetLambda7

        internal var lambda_8: @Composable RowScope.() -> Unit = DataSyncSheetLambda8

        internal var lambda_9: @Composable RowScope.() -> Unit = DataSyncSheetLambda9

        internal var lambda_10: @Composable RowScope.() -> Unit = DataSyncSheetLambda10

        internal var lambda_11: @Composable RowScope.() -> Unit = DataSyncSheetLambda11

        internal var lambda_12: @Composable RowScope.() -> Unit = DataSyncSheetLambda12

        internal var lambda_13: @Composable RowScope.() -> Unit = DataSyncSheetLambda13

        internal var lambda_14: @Composable RowScope.() -> Unit = DataSyncSheetLambda14
    }
}
