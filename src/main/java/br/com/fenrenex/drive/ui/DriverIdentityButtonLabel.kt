/*
 * Renders the identity button's text inside a row, showing the identify label when there is no
 * driver session and the change label otherwise.
 */
package br.com.fenrenex.drive.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.remote.DriverSession

internal class DriverIdentityButtonLabel(private val session: DriverSession?) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The session is fixed when the object is built, so switching the label needs a new
        // instance.
        Text(stringResource(if (session == null) R.string.driver_identify else R.string.driver_change))
    }
}
