/*
 * Wraps content in MaterialTheme with EscudoTypography and one dark colour scheme built from the
 * shield palette. There is no light scheme or system-theme check, so every caller gets the same
 * dark look.
 */
package com.solvalor.whatsapp.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not set here keep darkColorScheme defaults; outlineVariant is ShieldOutline at 55% alpha.
 */
private val EscudoColorScheme = darkColorScheme(
    primary = ShieldGreen,
    onPrimary = Color(0xFF002114),
    primaryContainer = ShieldGreenDeep,
    onPrimaryContainer = ShieldGreen,
    secondary = ShieldBlue,
    onSecondary = Color(0xFF00212E),
    background = ShieldInk,
    onBackground = ShieldTextPrimary,
    surface = ShieldSurface,
    onSurface = ShieldTextPrimary,
    surfaceVariant = ShieldSurfaceElevated,
    onSurfaceVariant = ShieldTextSecondary,
    error = ShieldRed,
    onError = Color.White,
    errorContainer = ShieldRedDeep,
    onErrorContainer = Color(0xFFFFD9DD),
    outline = ShieldOutline,
    outlineVariant = ShieldOutline.copy(alpha = 0.55f)
)

@Composable
fun EscudoTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = EscudoColorScheme, typography = EscudoTypography, content = content)
}
