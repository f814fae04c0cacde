package br.com.fenrenex.drive.ui

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Wraps actions that leave the app; by default the action is simply run.
 */
val LocalExternalActionGuard = staticCompositionLocalOf<(() -> Unit) -> Unit> { { action -> action() } }
