package com.solvalor.whatsapp.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Every value here is opaque ARGB (alpha FF). Theme.kt derives the only translucent colour from
 * ShieldOutline.
 */
val ShieldGreen = Color(0xFF19D67C)

val ShieldGreenDeep = Color(0xFF0B3D2B)

val ShieldRed = Color(0xFFFF4D5E)

val ShieldRedDeep = Color(0xFF3A1319)

val ShieldAmber = Color(0xFFFFB020)

val ShieldBlue = Color(0xFF62C8FF)

val ShieldInk = Color(0xFF07110D)

val ShieldSurface = Color(0xFF0E1A15)

val ShieldSurfaceElevated = Color(0xFF14241C)

val ShieldTextPrimary = Color(0xFFF1F7F3)

val ShieldTextSecondary = Color(0xFF9BB0A4)

val ShieldOutline = Color(0xFF274238)
