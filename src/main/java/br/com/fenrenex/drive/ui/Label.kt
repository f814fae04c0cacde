package br.com.fenrenex.drive.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import br.com.fenrenex.drive.ui.theme.FenreNexColors

/** A small bold caption above a field or a list. */
@Composable
fun Label(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, color = FenreNexColors.textSecondary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
}
