/*
 * Composable that shows the localized update-install string as a Material 3 Text with default
 * styling.
 */
package br.com.fenrenex.drive.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import br.com.fenrenex.drive.R

@Composable
fun updateInstallLabel() = Text(stringResource(R.string.update_install))
