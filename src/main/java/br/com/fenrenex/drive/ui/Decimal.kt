package br.com.fenrenex.drive.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import br.com.fenrenex.drive.R

/** A reading with two decimals in the device locale; a missing or non-finite one shows as "—". */
@Composable
fun decimal(value: Double?): String =
    value?.takeIf { it.isFinite() }?.let { "%.2f".format(it) } ?: stringResource(R.string.ui_no_value)
