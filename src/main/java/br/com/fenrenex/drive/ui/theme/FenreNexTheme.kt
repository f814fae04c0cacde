/*
 * Builds the app's Material 3 theme from three parts: a dark colour scheme filled from
 * FenreNexColors, a typography where every default style only swaps its font family, and custom
 * medium and large corner radii. Colour slots not passed to darkColorScheme keep its defaults, and
 * shape sizes not given keep Material's.
 */
package br.com.fenrenex.drive.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.fenrenex.drive.R

/**
 * The family has four weights. A style asking for any other weight is resolved by Compose's font
 * matching to one of these faces.
 */
private val JetBrainsMono = FontFamily(
    Font(R.font.jetbrains_mono_regular, FontWeight.Normal),
    Font(R.font.jetbrains_mono_medium, FontWeight.Medium),
    Font(R.font.jetbrains_mono_bold, FontWeight.Bold),
    Font(R.font.jetbrains_mono_extrabold, FontWeight.ExtraBold),
)

/**
 * copy keeps size, weight, line height and letter spacing, and only the family changes.
 */
private fun TextStyle.mono() = copy(fontFamily = JetBrainsMono)

/**
 * Typography() supplies the Material defaults. run lets its fifteen styles be read unqualified and
 * passed positionally, which relies on the constructor's parameter order from displayLarge to
 * labelSmall.
 */
private val FenreNexTypography = Typography().run {
    Typography(
        displayLarge.mono(), displayMedium.mono(), displaySmall.mono(),
        headlineLarge.mono(), headlineMedium.mono(), headlineSmall.mono(),
        titleLarge.mono(), titleMedium.mono(), titleSmall.mono(),
        bodyLarge.mono(), bodyMedium.mono(), bodySmall.mono(),
        labelLarge.mono(), labelMedium.mono(), labelSmall.mono(),
    )
}

/** Dark Material 3 theme over [FenreNexColors], with JetBrains Mono for every text style. */
@Composable
fun FenreNexTheme(content: @Composable () -> Unit) {
    // surfaceContainerHigh reuses surfaceRaised, so raised containers and surfaceVariant share one
    // colour. onSecondary, onError and other unset slots fall back to the dark scheme's defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = FenreNexColors.primary,
            secondary = FenreNexColors.secondary,
            tertiary = FenreNexColors.accent,
            background = FenreNexColors.background,
            surface = FenreNexColors.surface,
            surfaceVariant = FenreNexColors.surfaceRaised,
            surfaceContainerHigh = FenreNexColors.surfaceRaised,
            outline = FenreNexColors.border,
            error = FenreNexColors.error,
            onPrimary = FenreNexColors.textPrimary,
            onBackground = FenreNexColors.textPrimary,
            onSurface = FenreNexColors.textPrimary,
            onSurfaceVariant = FenreNexColors.textSecondary,
        ),
        typography = FenreNexTypography,
        shapes = Shapes(medium = RoundedCornerShape(14.dp), large = RoundedCornerShape(18.dp)),
        content = content,
    )
}
