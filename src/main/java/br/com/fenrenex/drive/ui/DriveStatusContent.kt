/*
 * Shows the vehicle status block: a header row with a car icon and a name plus status line,
 * followed by three Capability rows for OBD link, coolant temperature and speed source. When demo
 * is true, the header and the OBD and speed-source rows show fixed illustrative strings in place
 * of live VehicleState fields. The coolant row is the exception, because it always shows the
 * coolant argument. Live fields are read from vehicleState.value, so the block recomposes when the
 * state changes.
 */
package br.com.fenrenex.drive.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bluetooth
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.SatelliteAlt
import androidx.compose.material.icons.outlined.Thermostat
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.ui.theme.FenreNexColors
import br.com.fenrenex.drive.vehicle.SpeedSource
import br.com.fenrenex.drive.vehicle.VehicleState

@Composable
internal fun ColumnScope.DriveStatusContent(demo: Boolean, coolant: Double?, vehicleState: State<VehicleState>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        RoundIcon(Icons.Outlined.DirectionsCar, FenreNexColors.primary)
        Column(Modifier.padding(start = 12.dp)) {
            // The title only says whether this is a demo vehicle or the onboard device. The line
            // below it carries either the illustrative-data notice or the live status text.
            Text(if (demo) stringResource(R.string.ui_demo_vehicle) else stringResource(R.string.ui_onboard_device), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(if (demo) stringResource(R.string.ui_illustrative_data) else vehicleState.value.status,
                color = FenreNexColors.textMuted,
                fontSize = 11.sp)
        }
    }
    Spacer(Modifier.height(14.dp))
    Capability(stringResource(R.string.ui_bluetooth_obd), if (demo) stringResource(R.string.ui_visual_example) else vehicleState.value.obdStatus, Icons.Outlined.Bluetooth, FenreNexColors.primary)
    // Coolant is not switched by demo, so the caller decides what value appears in either mode. It
    // is nullable and is passed unchanged to number before it fills ui_temperature_value, so how a
    // missing reading looks depends on number.
    Capability(stringResource(R.string.ui_coolant_temperature), stringResource(R.string.ui_temperature_value, number(coolant)), Icons.Outlined.Thermostat, FenreNexColors.warning)
    // The when expression is used as a value and has no else branch, so it must cover every
    // SpeedSource constant. Adding a new constant will fail to compile until it is handled here.
    // The OBD case reuses the ui_bluetooth_obd label that also titles the OBD row.
    Capability(stringResource(R.string.ui_speed_source), if (demo) stringResource(R.string.ui_demonstration) else when (vehicleState.value.speedSource) {
        SpeedSource.NONE -> stringResource(R.string.ui_speed_source_none)
        SpeedSource.GPS -> stringResource(R.string.ui_gps)
        SpeedSource.OBD -> stringResource(R.string.ui_bluetooth_obd)
    }, Icons.Outlined.SatelliteAlt, FenreNexColors.accent)
}
