/*
 * Lists the app's pages, each pairing a string resource for its label with an outlined Material
 * icon.
 */
package br.com.fenrenex.drive.ui

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.ui.graphics.vector.ImageVector
import br.com.fenrenex.drive.R

/**
 * Declaration order is the ordinal order, so code using entries or ordinal sees HOME first and
 * VEHICLE last.
 */
enum class Page(@param:StringRes val labelRes: Int, val icon: ImageVector) {
    HOME(R.string.ui_home, Icons.Outlined.Dashboard),
    CAMERA(R.string.ui_cameras, Icons.Outlined.Videocam),
    TASKS(R.string.ui_routes, Icons.Outlined.Route),
    ALERTS(R.string.ui_alerts, Icons.Outlined.Notifications),
    VEHICLE(R.string.ui_vehicle, Icons.Outlined.Tune)
}
