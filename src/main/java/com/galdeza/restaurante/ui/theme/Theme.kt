/*
 * Builds one fixed dark Material 3 color scheme from two cyan tones and applies it to whatever
 * content the theme wraps.
 */
package com.galdeza.restaurante.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Primary = Color(0xFF00ACC1)
private val PrimaryDark = Color(0xFF00838F)

/**
 * Only these four roles are set; every other color role keeps the darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Primary,
    secondary = PrimaryDark,
    background = Color.Black,
    surface = Color.Black,
)

@Composable
fun ComandasTheme(content: @Composable () -> Unit) {
    // Sempre o esquema escuro, independentemente do tema do sistema.
    MaterialTheme(
        colorScheme = DarkColors,
        content = content,
    )
}
