/*
 * Renders a button label chosen from a plain boolean fixed at construction, so a different label
 * needs a new instance.
 */
package br.com.fenrenex.drive.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import br.com.fenrenex.drive.R

internal class ObdConnectionDialogBusyLabel(
    private val busy: Boolean
) {
    @Composable
    fun RowScope.Label() {
        Text(
            if (busy) {
                stringResource(R.string.obd_cancel_connection)
            } else {
                stringResource(R.string.obd_disconnect)
            }
        )
    }
}
