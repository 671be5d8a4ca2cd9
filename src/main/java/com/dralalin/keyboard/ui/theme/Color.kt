/*
 * Holds fixed theme colors: a default set in 80 and 40 tones, and a Mari set named by Material
 * role. In the Mari set, each On value is meant for content drawn over the base or container color
 * of the same role.
 */
package com.dralalin.keyboard.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Color(Long) reads the value as ARGB, and every literal here starts with FF, so all colors in
 * this file are fully opaque.
 */
val Purple80 = Color(0xFFD0BCFF)

val PurpleGrey80 = Color(0xFFCCC2DC)

val Pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF6650a4)

val PurpleGrey40 = Color(0xFF625b71)

val Pink40 = Color(0xFF7D5260)

// Mari Brand Colors
val MariPrimary = Color(0xFF3A7D5C)

val MariPrimaryLight = Color(0xFF6FA98A)

val MariOnPrimary = Color(0xFFFFFFFF)

val MariPrimaryContainer = Color(0xFFDCEFDF)

val MariOnPrimaryContainer = Color(0xFF1B3A28)

val MariSecondary = Color(0xFF7B8B85)

val MariOnSecondary = Color(0xFFFFFFFF)

val MariSecondaryContainer = Color(0xFFE4EAE7)

val MariOnSecondaryContainer = Color(0xFF30403A)

val MariTertiary = Color(0xFF4C7C9D)

val MariOnTertiary = Color(0xFFFFFFFF)

val MariTertiaryContainer = Color(0xFFD9ECF5)

val MariOnTertiaryContainer = Color(0xFF1E3A4D)

/**
 * Background and Surface are separate values, so the screen backdrop and cards or sheets on it can
 * differ slightly.
 */
val MariBackground = Color(0xFFF8FAF7)

val MariSurface = Color(0xFFFDFEFC)

val MariSurfaceVariant = Color(0xFFF0F4F0)

val MariOnSurface = Color(0xFF1E231F)

val MariOnSurfaceVariant = Color(0xFF6B746D)

val MariOutline = Color(0xFFC8D1CA)

val MariOutlineVariant = Color(0xFFE2EAE4)
