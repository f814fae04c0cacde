package br.com.fenrenex.drive.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.fenrenex.drive.ui.theme.FenreNexColors

/** One event: icon, title and detail, its value at the end and the source badge below. */
@Composable
fun AlertRow(title: String, detail: String, value: String, icon: ImageVector, color: Color, badge: String) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), FenreNexColors.surface, border = BorderStroke(1.dp, FenreNexColors.border)) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            RoundIcon(icon, color)
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(title, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                Text(detail, color = FenreNexColors.textSecondary, fontSize = 11.sp)
                Text(badge, color = FenreNexColors.textMuted, fontSize = 10.sp, modifier = Modifier.padding(top = 4.dp))
            }
            Text(value, color = color, fontWeight = FontWeight.Bold, fontSize = 13.sp)
        }
    }
}
