/*
 * Draws a 210 dp route map with a translucent status badge pinned to its top-left corner, inside a
 * column layout. In demo mode no coordinates reach RouteMap and the badge says so. Otherwise the
 * vehicle position is passed through, and the badge shows whether a location has arrived. Map and
 * badge read the same VehicleState snapshot, so both update together.
 */
package br.com.fenrenex.drive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Navigation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.ui.theme.FenreNexColors
import br.com.fenrenex.drive.vehicle.VehicleState

@Composable
fun ColumnScope.DrivePanelContent(
    demo: Boolean,
    vehicleState: State<VehicleState>,
) {
    // Box draws children in order, so the Row declared after RouteMap is layered on top of it.
    Box(contentAlignment = Alignment.TopStart) {
        // When demo is true, both coordinates are forced to null whatever the vehicle state holds.
        RouteMap(
            modifier = Modifier
                .fillMaxWidth()
                .height(210.dp),
            latitude = if (demo) null else vehicleState.value.latitude,
            longitude = if (demo) null else vehicleState.value.longitude,
            demo = demo,
        )
        // The outer padding keeps the badge 12 dp off the map edge, and the inner padding adds 8
        // dp inside the 92% opaque rounded backdrop.
        Row(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(12.dp)
                .background(
                    FenreNexColors.background.copy(alpha = 0.92f),
                    RoundedCornerShape(8.dp),
                )
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No content description is set because the text beside the icon carries the meaning.
            Icon(
                Icons.Outlined.Navigation,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = FenreNexColors.primary,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = stringResource(
                    when {
                        // Demo is checked first, so it wins even when real coordinates exist.
                        demo -> R.string.ui_map_demo
                        // Only latitude is tested; for example, demo false with a null latitude
                        // shows the waiting message.
                        vehicleState.value.latitude == null -> R.string.ui_location_waiting
                        else -> R.string.ui_location_device
                    },
                ),
                fontSize = 10.sp,
            )
        }
    }
}
