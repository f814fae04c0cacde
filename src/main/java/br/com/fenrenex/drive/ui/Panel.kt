package br.com.fenrenex.drive.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.fenrenex.drive.ui.theme.FenreNexColors

/** A bordered surface; padding is in dp, 0 lets content such as the map reach the edges. */
@Composable
fun Panel(padding: Int = 16, content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(16.dp), FenreNexColors.surface, border = BorderStroke(1.dp, FenreNexColors.border)) {
        Column(Modifier.padding(padding.dp), content = content)
    }
}
