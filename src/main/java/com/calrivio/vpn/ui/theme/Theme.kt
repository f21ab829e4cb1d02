/*
 * Sets up the app's Material 3 theme. A shared font family has three weights, and there are fixed
 * dark and light color schemes. HefazatVPNTheme chooses between the two schemes from the saved
 * theme name and then wraps the content in MaterialTheme.
 */
package com.calrivio.vpn.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import com.calrivio.vpn.AppPreferences
import com.calrivio.vpn.R

/**
 * Text styled with this family picks its font file by weight: Normal, Medium and Bold each map to
 * their own resource.
 */
val hefaFont = FontFamily(
    Font(R.font.regular, FontWeight.Normal),
    Font(R.font.medium, FontWeight.Medium),
    Font(R.font.hefa_font, FontWeight.Bold)
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF03DAC5),
    secondary = Color(0xFFBB86FC),
    background = Color(0xFF121212),
    surface = Color(0xFF1E1E1E)
)

private val LightColors = lightColorScheme(
    primary = Color(0xFF018786),
    secondary = Color(0xFF6200EE),
    background = Color(0xFFFFFFFF),
    surface = Color(0xFFF5F5F5)
)

/**
 * The app's theme by the name saved in AppPreferences: THEME_DARK, THEME_LIGHT, or THEME_AUTO (the system's).
 */
@Composable
fun HefazatVPNTheme(selectedThemeName: String, content: @Composable () -> Unit) {
    // Any name other than the two constants follows the system setting, including an empty,
    // unknown or THEME_AUTO one, so THEME_AUTO needs no branch of its own.
    val dark = when (selectedThemeName) {
        AppPreferences.THEME_DARK -> true
        AppPreferences.THEME_LIGHT -> false
        else -> isSystemInDarkTheme()
    }
    MaterialTheme(colorScheme = if (dark) DarkColors else LightColors, content = content)
}
