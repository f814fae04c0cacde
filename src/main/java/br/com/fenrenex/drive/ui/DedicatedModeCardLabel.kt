/*
 * Renders the text of a dedicated-mode card row: a maintenance label while the mode is active,
 * otherwise an activate label, re-read from the state on each recomposition.
 */
package br.com.fenrenex.drive.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.dedicated.DedicatedModeState

internal class DedicatedModeCardLabel(
    private val state: State<DedicatedModeState>,
) {
    @Composable
    fun RowScope.invoke() {
        // Reading state.value here lets the label switch on its own when isActive changes.
        Text(
            text = stringResource(
                if (state.value.isActive) R.string.dedicated_maintenance
                else R.string.dedicated_activate
            )
        )
    }
}
