package com.exercise.setlog.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.theme.TextSecondary

/**
 * A plain () -> Unit receiver, so this can only go to slots typed that way, not to RowScope slots.
 */
internal val ActiveWorkoutScreenLambda1: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = TextPrimary)
}

/**
 * The RowScope receiver restricts this to Row-based content slots, such as a button's content.
 */
internal val ActiveWorkoutScreenLambda2: @Composable RowScope.() -> Unit =  {
    Text("Finish", color = AccentEmerald, fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold)
}

/**
 * The LazyItemScope receiver means this can only be used as a lazy list item's content.
 */
internal val ActiveWorkoutScreenLambda3: @Composable LazyItemScope.() -> Unit = {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 64.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // contentDescription is null, so accessibility services skip the icon and read the two
        // texts instead.
        Icon(
            Icons.Default.FitnessCenter,
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = AccentEmerald.copy(alpha = 0.7f),
        )
        Text("Ready to start", color = TextPrimary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge)
        Text("Pick an exercise below to begin", color = TextSecondary,
            style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * 22.dp overrides the Material default icon size of 24.dp.
 */
internal val ActiveWorkoutScreenLambda4: @Composable () -> Unit =  {
    Icon(
        Icons.Default.MoreHoriz,
        contentDescription = "Exercise options",
        modifier = Modifier.size(22.dp),
        tint = TextSecondary,
    )
}

internal val ActiveWorkoutScreenLambda5: @Composable RowScope.() -> Unit =  {
    Icon(Icons.Default.Close, contentDescription = "Close", tint = TextPrimary)
}

internal val ActiveWorkoutScreenLambda6: @Composable () -> Unit =  {
    Text("Done", color = TextPrimary, fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold)
}

/**
 * No color is set, so the text takes the container's content color, unlike the Done labels.
 */
internal val ActiveWorkoutScreenLambda7: @Composable () -> Unit =  {
    Text("Cancel", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

internal val ActiveWorkoutScreenLambda8: @Composable RowScope.() -> Unit =  {
    Icon(Icons.Default.Close, contentDescription = "Close", tint = TextPrimary)
}

internal val ActiveWorkoutScreenLambda9: @Composable () -> Unit =  {
    Text("Done", color = TextPrimary, fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold)
}

internal val ActiveWorkoutScreenLambda10: @Composable () -> Unit =  {
    Text("Cancel", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

internal val ActiveWorkoutScreenLambda11: @Composable RowScope.() -> Unit =  {
    Icon(Icons.Default.Close, contentDescription = "Close", tint = TextPrimary)
}

/**
 * Same label as Lambda6 and Lambda9, but the RowScope receiver lets it fill Row-based slots they
 * cannot.
 */
internal val ActiveWorkoutScreenLambda12: @Composable RowScope.() -> Unit =  {
    Text("Done", color = TextPrimary, fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold)
}

/**
 * maxLines = 1 keeps the label on one line in a narrow slot, where Lambda12 would wrap.
 */
internal val ActiveWorkoutScreenLambda13: @Composable RowScope.() -> Unit =  {
    Text("Done", color = TextPrimary, fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold, maxLines = 1)
}

internal val ActiveWorkoutScreenLambda14: @Composable RowScope.() -> Unit =  {
    Text("Cancel", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}
