/*
 * Defines the app's Material 3 theme: the Satoshi font family, a typography that applies it to the
 * styles the screens use, and light and dark colour schemes. ZolvetvTheme picks a scheme from the
 * darkTheme flag and wraps the content in MaterialTheme.
 */
package dev.renvanex.tv.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import dev.renvanex.tv.R

/**
 * Each weight maps to its own font resource, so text that asks for one of these five weights uses
 * the matching file.
 */
val Satoshi = FontFamily(
    Font(R.font.satoshi_light, FontWeight.Light),
    Font(R.font.satoshi_regular, FontWeight.Normal),
    Font(R.font.satoshi_medium, FontWeight.Medium),
    Font(R.font.satoshi_bold, FontWeight.Bold),
    Font(R.font.satoshi_black, FontWeight.Black)
)

private val base = Typography()

/**
 * Starts from Material's default styles and changes only the family and weight, so sizes and line
 * heights stay at their defaults; styles not listed here keep the default font family.
 */
val Typography = Typography(
    displayLarge = base.displayLarge.copy(fontFamily = Satoshi, fontWeight = FontWeight.Black),
    displayMedium = base.displayMedium.copy(fontFamily = Satoshi, fontWeight = FontWeight.Bold),
    headlineLarge = base.headlineLarge.copy(fontFamily = Satoshi, fontWeight = FontWeight.Bold),
    headlineMedium = base.headlineMedium.copy(fontFamily = Satoshi, fontWeight = FontWeight.Medium),
    titleLarge = base.titleLarge.copy(fontFamily = Satoshi, fontWeight = FontWeight.Medium),
    bodyLarge = base.bodyLarge.copy(fontFamily = Satoshi),
    bodyMedium = base.bodyMedium.copy(fontFamily = Satoshi),
    labelLarge = base.labelLarge.copy(fontFamily = Satoshi, fontWeight = FontWeight.Light)
)

/**
 * Only primary and secondary are set; every other colour role keeps Material's default for its
 * scheme.
 */
private val LightColors = lightColorScheme(primary = Color(0xFF00838F), secondary = Color(0xFFFFC107))
private val DarkColors = darkColorScheme(primary = Color(0xFF4DD0E1), secondary = Color(0xFFFFD54F))

@Composable
fun ZolvetvTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = Typography,
        content = content
    )
}
