/*
 * Fixed colours that FenreNexTheme maps into its Material colour scheme.
 */
package br.com.fenrenex.drive.ui.theme

import androidx.compose.ui.graphics.Color

/** The app's dark palette; background matches the system bars that MainActivity sets. */
object FenreNexColors {
    val background = Color(0xFF060B18)
    val surface = Color(0xFF0A1022)
    val surfaceRaised = Color(0xFF131C36)
    val border = Color(0xFF233050)
    val primary = Color(0xFF3B82F6)
    val secondary = Color(0xFF22C55E)
    val accent = Color(0xFF22D3EE)
    /**
     * warning, success and textMuted are not mapped into the scheme, so UI code must read them
     * from this object directly.
     */
    val warning = Color(0xFFF59E0B)
    val error = Color(0xFFEF4444)
    val success = Color(0xFF10B981)
    val textPrimary = Color(0xFFF1F5F9)
    val textSecondary = Color(0xFFCBD5E1)
    val textMuted = Color(0xFF8A97AD)
}
