/*
 * Renders a button label that switches its text with the shared choosingAdapter state, so the
 * label recomposes whenever that state changes.
 */
package br.com.fenrenex.drive.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import br.com.fenrenex.drive.R

internal class ObdConnectionDialogAdapterLabel(
    private val choosingAdapter: MutableState<Boolean>
) {
    @Composable
    fun RowScope.Label() {
        Text(
            if (choosingAdapter.value) {
                stringResource(R.string.obd_keep_adapter)
            } else {
                stringResource(R.string.obd_change_adapter)
            }
        )
    }
}
