/*
 * Sets up the app's single look: a fixed dark palette is mapped into a Material 3 dark color
 * scheme and paired with a custom type scale, and SetLogTheme applies both to whatever content it
 * wraps. The palette values are public top-level constants, so screens can use them directly as
 * well as through the theme. The scheme and typography are private and reach other code only
 * through SetLogTheme.
 */
package com.exercise.setlog.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// ── Palette ──────────────────────────────────────────────────────────────────
val BgDark            = Color(0xFF0E1116)   // near-black base
val SurfaceDark       = Color(0xFF161B22)   // card / sheet backdrop
val SurfaceElevated   = Color(0xFF1E2530)   // slightly raised surfaces
val SurfaceOutline    = Color(0xFF2D3748)   // subtle borders
val SurfaceLower      = Color(0xFF12161C)   // sunken panel, between BgDark and SurfaceDark

val AccentEmerald     = Color(0xFF20C997)   // primary green
val AccentEmeraldDark = Color(0xFF0B3D2E)
val AccentAmber       = Color(0xFFFFB020)   // energetic orange-gold
val AccentAmberDark   = Color(0xFF3A2909)
val AccentBlue        = Color(0xFF58A6FF)   // cool blue
val AccentCyan        = Color(0xFF22D3EE)
val DangerCoral       = Color(0xFFFF6B6B)

val TextPrimary       = Color(0xFFF0F4F8)   // cool white
val TextSecondary     = Color(0xFF94A3B8)   // slate blue-grey

/**
 * Roles not passed here keep darkColorScheme's own defaults. The surface container levels reuse
 * palette colors: Lowest is BgDark, Low and the base level are SurfaceDark, and High and Highest
 * are both SurfaceElevated. Those pairs therefore render identically.
 */
private val SetLogColorScheme = darkColorScheme(
    primary            = AccentEmerald,
    onPrimary          = Color(0xFF062019),
    primaryContainer   = AccentEmeraldDark,
    onPrimaryContainer = Color(0xFFA7F3D0),

    secondary          = AccentBlue,
    onSecondary        = Color(0xFF081B33),
    secondaryContainer = Color(0xFF1A2B45),
    onSecondaryContainer = Color(0xFFCCE4FF),

    tertiary           = AccentAmber,
    onTertiary         = Color(0xFF2B1C00),
    tertiaryContainer  = AccentAmberDark,
    onTertiaryContainer = Color(0xFFFFDF9E),

    background         = BgDark,
    onBackground       = TextPrimary,

    surface            = SurfaceDark,
    onSurface          = TextPrimary,
    surfaceVariant     = SurfaceElevated,
    onSurfaceVariant   = TextSecondary,

    outline            = SurfaceOutline,
    outlineVariant     = SurfaceOutline,

    error              = DangerCoral,
    onError            = Color(0xFF2E0808),

    surfaceContainer        = SurfaceDark,
    surfaceContainerHigh    = SurfaceElevated,
    surfaceContainerHighest = SurfaceElevated,
    surfaceContainerLow     = SurfaceDark,
    surfaceContainerLowest  = BgDark,
)

/**
 * Only five text styles are overridden; every other Typography slot keeps the Material 3 default.
 * The headline's negative letter spacing of -0.3sp tightens its 26sp bold text.
 */
private val SetLogTypography = Typography(
    headlineMedium = androidx.compose.ui.text.TextStyle(
        fontSize   = 26.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = (-0.3).sp,
        lineHeight = 32.sp
    ),
    titleLarge = androidx.compose.ui.text.TextStyle(
        fontSize   = 20.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 26.sp
    ),
    titleMedium = androidx.compose.ui.text.TextStyle(
        fontSize   = 16.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 22.sp
    ),
    bodyMedium = androidx.compose.ui.text.TextStyle(
        fontSize   = 14.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 20.sp
    ),
    labelMedium = androidx.compose.ui.text.TextStyle(
        fontSize   = 12.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 16.sp
    ),
)

/**
 * Always uses the dark scheme. It ignores the system light or dark setting and has no dynamic
 * color.
 */
@Composable
fun SetLogTheme(content: @Composable () -> Unit) {
    // MaterialTheme provides the scheme and typography through composition locals. Descendants
    // read them via MaterialTheme.colorScheme and MaterialTheme.typography.
    MaterialTheme(
        colorScheme = SetLogColorScheme,
        typography  = SetLogTypography,
        content     = content
    )
}
