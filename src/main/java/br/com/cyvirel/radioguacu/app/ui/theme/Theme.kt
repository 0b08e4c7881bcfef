/*
 * Chooses one of two fixed Material 3 color schemes from a ThemeMode and wraps the content in
 * MaterialTheme with default typography. RadioGuacuTheme asks the platform whether dark theme is
 * on only for SYSTEM, while LIGHT and DARK force the choice. Every call shares the two private
 * schemes.
 */
package br.com.cyvirel.radioguacu.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import br.com.cyvirel.radioguacu.app.ui.ThemeMode

/**
 * The light scheme uses the same dark blue background and pale onBackground as the dark one, so
 * switching modes changes surfaces and accents but not the background; roles not set here keep the
 * library defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF0D93F2),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD9EEFF),
    onPrimaryContainer = Color(0xFF00314D),
    secondary = Color(0xFFFF7F00),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFFFE2C1),
    onSecondaryContainer = Color(0xFF522700),
    tertiary = Color(0xFF0A6EB8),
    background = Color(0xFF22337B),
    onBackground = Color(0xFFDDE6EF),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF0D161C)
)

/**
 * Unlike the light scheme, this one also sets surfaceVariant and errorContainer.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF63C2FF),
    onPrimary = Color(0xFF002D46),
    primaryContainer = Color(0xFF00466E),
    onPrimaryContainer = Color(0xFFBCE4FF),
    secondary = Color(0xFFFFB067),
    onSecondary = Color(0xFF3A1E00),
    secondaryContainer = Color(0xFF5A2E00),
    onSecondaryContainer = Color(0xFFFFDCB8),
    tertiary = Color(0xFF89D2FF),
    background = Color(0xFF22337B),
    onBackground = Color(0xFFDDE6EF),
    surface = Color(0xFF141E27),
    onSurface = Color(0xFFDDE6EF),
    surfaceVariant = Color(0xFF233340),
    errorContainer = Color(0xFF93000A)
)

@Composable
fun RadioGuacuTheme(
    themeMode: ThemeMode = ThemeMode.SYSTEM,
    content: @Composable () -> Unit
) {
    // For SYSTEM, the platform value is read during composition, so a system theme change
    // recomposes the content with the other scheme.
    val useDarkTheme = when (themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
    }
    MaterialTheme(
        colorScheme = if (useDarkTheme) DarkColors else LightColors,
        typography = Typography(),
        content = content
    )
}
