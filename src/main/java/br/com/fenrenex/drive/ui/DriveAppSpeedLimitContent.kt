/*
 * Composable panel for editing the speed limit. The user types into a draft field, and a button
 * validates the draft, stores it in the shared state and preferences, and then reports the outcome
 * through the message holder. The draft is separate from the live limit, so typing alone never
 * changes the limit.
 */
package br.com.fenrenex.drive.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import br.com.fenrenex.drive.R

internal class DriveAppSpeedLimitContent(
    private val speedLimit: MutableIntState,
    private val prefs: SharedPreferences,
    private val context: Context,
    private val message: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        panel: ColumnScope,
    ) {
        Label(stringResource(R.string.ui_speed_limit_heading))
        // remember without keys seeds the draft once and keeps it across recompositions, so a
        // later change to speedLimit does not reset the draft.
        val limitDraft = remember { mutableStateOf(speedLimit.intValue.toString()) }
        OutlinedTextField(
            value = limitDraft.value,
            onValueChange = remember {
                { value: String ->
                    // Keep at most three digits
                    limitDraft.value = value.filter(Char::isDigit).take(3)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            label = { Text(stringResource(R.string.ui_speed_limit_label)) },
            singleLine = true,
        )
        // The lambda is rebuilt only when speedLimit, prefs or context is replaced; the draft is
        // read from inside it at click time.
        val saveLimit = remember(speedLimit, prefs, context) {
            {
                // For example, "045" parses to 45 and is kept, while "5" and "200" fall outside
                // 10..160 and an empty draft fails to parse; each of these last three becomes
                // null.
                val parsed = limitDraft.value
                    .toIntOrNull()
                    ?.takeIf { it in 10..160 }
                parsed?.let {
                    speedLimit.intValue = it
                    // apply writes in the background, so the click does not wait for disk.
                    prefs.edit().putInt("speed_limit", it).apply()
                }
                // A message is set on every press, and an invalid entry leaves both the live limit
                // and the stored limit unchanged.
                message.value = context.getString(
                    if (parsed == null) R.string.ui_limit_invalid else R.string.ui_limit_saved,
                )
            }
        }
        TextButton(
            onClick = saveLimit,
            content = { Text(stringResource(R.string.ui_save_limit)) },
        )
    }
}
