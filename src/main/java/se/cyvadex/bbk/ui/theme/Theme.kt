/*
 * Supplies the app's Material 3 look: brand colour constants, a light and a dark colour scheme
 * built from them, and a composable wrapper that chooses one scheme, builds a sans-serif type
 * scale and hands both to MaterialTheme for all nested content.
 */
package se.cyvadex.bbk.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Brand palette

// Primary
val BBKOcean = Color(0xFF0477CE)
val BBKOceanDark = Color(0xFF035A9E)
val BBKOceanLight = Color(0xFF50B2FC)

// Accents
val BBKRuby = Color(0xFFFF4069)
val BBKRubyDark = Color(0xFFD9003C)
val BBKJade = Color(0xFF55C7B4)
val BBKLemon = Color(0xFFFFCE2E)

// Neutrals
val BBKGranit = Color(0xFF8E9297)
val BBKCyberspace = Color(0xFF1F2A36)
val BBKSnow = Color(0xFFFFFFFF)
val BBKConcrete = Color(0xFFD7D8DB)

// Dark-mode surfaces
private val BBKDarkBackground = Color(0xFF0D1520)
/**
 * The dark surface reuses the colour that the light scheme uses for text on background and
 * surface, so editing BBKCyberspace changes both roles.
 */
private val BBKDarkSurface = BBKCyberspace
private val BBKDarkVariant = Color(0xFF2A3848)

/**
 * Every text style defined in BBKTheme uses this family, so changing it restyles every role set
 * there.
 */
val BBKFont = FontFamily.SansSerif

/**
 * Colour roles not set here keep the Material 3 baseline light defaults.
 */
private val BBKLightScheme = lightColorScheme(
    primary = BBKOcean,
    onPrimary = Color.White,
    secondary = BBKJade,
    onSecondary = Color.Black,
    background = Color(0xFFF2F2F2),
    onBackground = BBKCyberspace,
    surface = BBKSnow,
    onSurface = BBKCyberspace,
    surfaceVariant = Color(0xFFF7F7F7),
    onSurfaceVariant = BBKGranit,
    error = BBKRuby,
    onError = Color.White,
)

/**
 * Primary, secondary, error and their on-colours match the light scheme; only the background,
 * surface and variant roles differ between modes.
 */
private val BBKDarkScheme = darkColorScheme(
    primary = BBKOcean,
    onPrimary = Color.White,
    secondary = BBKJade,
    onSecondary = Color.Black,
    background = BBKDarkBackground,
    onBackground = Color.White,
    surface = BBKDarkSurface,
    onSurface = Color.White,
    surfaceVariant = BBKDarkVariant,
    onSurfaceVariant = BBKGranit,
    error = BBKRuby,
    onError = Color.White,
)

// A null darkTheme follows the system setting.
@Composable
fun BBKTheme(
    darkTheme: Boolean? = null,
    content: @Composable () -> Unit,
) {
    // An explicit flag always wins, so false forces the light scheme even when the system is dark;
    // the system setting is read only when the flag is null.
    val dark = darkTheme ?: isSystemInDarkTheme()
    val colors = if (dark) BBKDarkScheme else BBKLightScheme

    // Roles not listed, such as displayLarge or labelSmall, keep Material's default styles and do
    // not use BBKFont.
    val typography = Typography(
        headlineLarge = TextStyle(fontWeight = FontWeight.Bold, fontSize = 28.sp, fontFamily = BBKFont),
        headlineMedium = TextStyle(fontWeight = FontWeight.Bold, fontSize = 24.sp, fontFamily = BBKFont),
        titleLarge = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 20.sp, fontFamily = BBKFont),
        titleMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 16.sp, fontFamily = BBKFont),
        bodyLarge = TextStyle(fontSize = 16.sp, fontFamily = BBKFont),
        bodyMedium = TextStyle(fontSize = 14.sp, fontFamily = BBKFont),
        bodySmall = TextStyle(fontSize = 12.sp, fontFamily = BBKFont),
        labelMedium = TextStyle(fontSize = 11.sp, fontFamily = BBKFont),
    )

    // Nested content reads these values through MaterialTheme.colorScheme and
    // MaterialTheme.typography.
    MaterialTheme(
        colorScheme = colors,
        typography = typography,
        content = content,
    )
}
