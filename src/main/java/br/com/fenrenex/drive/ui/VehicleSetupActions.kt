/*
 * Renders a row of tappable setup cards, one for the OBD Bluetooth connection and, optionally, one
 * for the dedicated mode. Both cards are built by a single private card function that fixes the
 * shape, colors, border and layout, so the callers only supply texts, an icon, a modifier and a
 * click handler. These functions only read the state objects passed in and forward taps to the
 * caller's callbacks. The row measures at its intrinsic minimum height, and each card fills that
 * height, so cards side by side match in height.
 */
package br.com.fenrenex.drive.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bluetooth
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.dedicated.DedicatedModeState
import br.com.fenrenex.drive.ui.theme.FenreNexColors
import br.com.fenrenex.drive.vehicle.ObdConnectionPhase
import br.com.fenrenex.drive.vehicle.ObdConnectionState

/**
 * Both cards take weight 1, so when showDedicated is false the OBD card spans the whole row; when
 * it is true the two split the width evenly.
 */
@Composable
fun VehicleSetupActions(
    obd: ObdConnectionState,
    dedicated: DedicatedModeState,
    showDedicated: Boolean,
    onObd: () -> Unit,
    onDedicated: () -> Unit,
) = Row(
    Modifier.fillMaxWidth().height(IntrinsicSize.Min),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalAlignment = Alignment.Top,
) {
    ObdConnectionCard(obd, onObd, Modifier.weight(1f).fillMaxHeight())
    if (showDedicated) {
        // The subtitle shows the dedicated mode's label, resolved through modeLabel into a string
        // resource.
        SetupActionCard(
            title = stringResource(R.string.setup_board_title),
            subtitle = stringResource(modeLabel(dedicated.mode)),
            icon = Icons.Outlined.Lock,
            modifier = Modifier.weight(1f).fillMaxHeight().testTag("dedicated-setup-open"),
            onClick = onDedicated,
        )
    }
}

/**
 * The title changes only for CONNECTED, while the subtitle is chosen by phase.
 */
@Composable
fun ObdConnectionCard(
    connection: ObdConnectionState,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) = SetupActionCard(
    title = if (connection.phase == ObdConnectionPhase.CONNECTED) stringResource(R.string.setup_obd_connected)
    else stringResource(R.string.obd_connect_title),
    subtitle = when (connection.phase) {
        // When connected, a null adapter name falls back to a generic unnamed label; any phase
        // other than CONNECTED or DISCONNECTED shows the state's own status text.
        ObdConnectionPhase.CONNECTED -> connection.adapterName ?: stringResource(R.string.obd_unnamed_adapter)
        ObdConnectionPhase.DISCONNECTED -> stringResource(R.string.setup_obd_hint)
        else -> connection.status
    },
    icon = Icons.Outlined.Bluetooth,
    modifier = modifier.testTag("obd-setup-open"),
    onClick = onOpen,
)

@Composable
private fun SetupActionCard(
    title: String,
    subtitle: String,
    icon: ImageVector,
    modifier: Modifier,
    onClick: () -> Unit,
) = OutlinedCard(
    onClick = onClick,
    modifier = modifier,
    shape = MaterialTheme.shapes.medium,
    colors = CardDefaults.outlinedCardColors(containerColor = FenreNexColors.surface),
    border = BorderStroke(1.dp, FenreNexColors.border),
) {
    // The 90dp minimum keeps a short card from collapsing below that height inside the 14dp
    // padding.
    Column(
        Modifier.padding(14.dp).heightIn(min = 90.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The null content description marks the icon as decorative, so accessibility services
        // announce only the two texts.
        Icon(icon, null, Modifier.size(22.dp), tint = FenreNexColors.primary)
        Text(title, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        // The subtitle is capped at three lines with an ellipsis, so a long status message cannot
        // grow the card without bound.
        Text(
            subtitle,
            color = FenreNexColors.textSecondary,
            fontSize = 12.sp,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
