package br.com.fenrenex.drive.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cast
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.ui.theme.FenreNexColors

/**
 * The top bar: symbol, brand and subtitle, the mode chip (real or demo) whose tap goes to onModeSwitch,
 * and the remote access button.
 */
@Composable
fun BrandHeader(demo: Boolean, onModeSwitch: () -> Unit, onRemote: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(R.drawable.fenrenex_symbol), contentDescription = null, modifier = Modifier.size(34.dp))
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.ui_brand), fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
                Text(stringResource(R.string.ui_brand_smart), color = FenreNexColors.accent, fontSize = 10.sp, modifier = Modifier.padding(start = 6.dp))
            }
            Text(stringResource(R.string.ui_brand_subtitle), color = FenreNexColors.textMuted, fontSize = 10.sp)
        }
        AssistChip(onClick = onModeSwitch, label = { Text(stringResource(if (demo) R.string.ui_demo else R.string.ui_real)) }, modifier = Modifier.testTag("mode-switch"))
        IconButton(onClick = onRemote, modifier = Modifier.testTag("remote-open")) {
            Icon(Icons.Outlined.Cast, contentDescription = stringResource(R.string.ui_remote_access), tint = FenreNexColors.primary)
        }
    }
}
