package br.com.fenrenex.drive.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.fenrenex.drive.ui.theme.FenreNexColors

/** A compact clickable card with an icon and a label. */
@Composable
fun MiniAction(label: String, icon: ImageVector, modifier: Modifier = Modifier, onClick: () -> Unit) {
    OutlinedCard(onClick, modifier, colors = CardDefaults.outlinedCardColors(containerColor = FenreNexColors.surface), border = BorderStroke(1.dp, FenreNexColors.border)) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = FenreNexColors.primary)
            Text(label, Modifier.weight(1f).padding(start = 10.dp), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Icon(Icons.Outlined.ChevronRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = FenreNexColors.textMuted)
        }
    }
}
