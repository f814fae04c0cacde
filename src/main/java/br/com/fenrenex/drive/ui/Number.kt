package br.com.fenrenex.drive.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import br.com.fenrenex.drive.R
import kotlin.math.roundToInt

/** A reading rounded to a whole number; a missing or non-finite one shows as "—". */
@Composable
fun number(value: Double?): String =
    value?.takeIf { it.isFinite() }?.roundToInt()?.toString() ?: stringResource(R.string.ui_no_value)
