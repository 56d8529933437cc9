/*
 * Gives the app a fixed Material 3 look: a light color palette, a type scale adjusted from
 * Material defaults, and small corner radii. BabyFeedingTheme bundles all three into MaterialTheme
 * around its content. The named colors are public, so screens can use them directly, while the
 * scheme, typography and shapes stay private and are reached only through MaterialTheme inside
 * this wrapper. Only a light scheme is built, so system dark mode does not change it.
 */
package com.bravatec.babyfeeding.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val DeepTeal = Color(0xFF153B4A)
val Teal = Color(0xFF2F8F83)
val Coral = Color(0xFFE96854)
val Amber = Color(0xFFD9A62E)
val Canvas = Color(0xFFF4F7FB)
val FeedingTint = Color(0xFFFFF4F0)
val DiaperTint = Color(0xFFFFF8E6)
val Ink = Color(0xFF162636)
val MutedInk = Color(0xFF6E7F90)

/**
 * Any color role not set here keeps the lightColorScheme default.
 */
private val AppColors = lightColorScheme(
    primary = Teal,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD7EFEB),
    onPrimaryContainer = DeepTeal,
    secondary = Coral,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFFFDAD3),
    onSecondaryContainer = Color(0xFF4B120B),
    tertiary = Amber,
    onTertiary = Color(0xFF2F2500),
    tertiaryContainer = Color(0xFFFFE7A3),
    onTertiaryContainer = Color(0xFF493D00),
    background = Canvas,
    onBackground = Ink,
    surface = Color.White,
    onSurface = Ink,
    surfaceVariant = Color(0xFFE5EAF0),
    onSurfaceVariant = MutedInk,
    outline = Color(0xFFB6C1CC),
)

/**
 * run makes the default Typography the receiver, so each style starts from its default and changes
 * only size, weight and line height; styles not listed stay as they are.
 */
private val AppTypography = Typography().run {
    copy(
        displaySmall = displaySmall.copy(
            fontSize = 36.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 42.sp,
        ),
        headlineMedium = headlineMedium.copy(
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 30.sp,
        ),
        titleLarge = titleLarge.copy(
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 26.sp,
        ),
        titleMedium = titleMedium.copy(
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 22.sp,
        ),
        bodyLarge = bodyLarge.copy(fontSize = 16.sp, lineHeight = 24.sp),
        bodyMedium = bodyMedium.copy(fontSize = 14.sp, lineHeight = 21.sp),
    )
}

/**
 * medium, large and extraLarge all use 8.dp, so larger components get no rounder corners than
 * medium ones.
 */
private val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(6.dp),
    medium = RoundedCornerShape(8.dp),
    large = RoundedCornerShape(8.dp),
    extraLarge = RoundedCornerShape(8.dp),
)

@Composable
fun BabyFeedingTheme(content: @Composable () -> Unit) {
    // Content reads these values through MaterialTheme.colorScheme, typography and shapes.
    MaterialTheme(
        colorScheme = AppColors,
        typography = AppTypography,
        shapes = AppShapes,
        content = content,
    )
}
