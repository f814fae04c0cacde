/*
 * Renders the body of the driver identification dialog as two steps chosen by whether the state
 * holds a challenge id: a CPF and PIN form while it is null, then a portrait capture and confirm
 * step once it is set. All input and capture state lives in MutableState holders passed in by the
 * caller, so values survive recomposition and the caller can read or reset them. Each button
 * launches a coroutine on the supplied scope that builds and invokes a DriverIdentity helper
 * object with the matching suspend callback. The busy flag disables every button, every text field
 * and Close, and shows a progress bar.
 */
package br.com.fenrenex.drive.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.remote.DriverIdentityState
import br.com.fenrenex.drive.ui.theme.FenreNexColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun DriverIdentityDialogContent(
    dialogScroll: ScrollState,
    state: DriverIdentityState,
    busy: Boolean,
    scope: CoroutineScope,
    onAuthenticate: suspend (String, String) -> Unit,
    bitmap: Bitmap?,
    submitPortrait: suspend (ByteArray) -> Unit,
    preview: @Composable () -> Unit,
    capturePortrait: suspend () -> ByteArray?,
    context: Context,
    onDismiss: () -> Unit,
    cpfState: MutableState<String>,
    pinState: MutableState<String>,
    portraitState: MutableState<ByteArray?>,
    capturingState: MutableState<Boolean>,
    captureErrorState: MutableState<String?>,
) {
    // The 720 dp height cap combined with verticalScroll means content taller than 720 dp scrolls
    // inside the dialog.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 720.dp)
            .verticalScroll(dialogScroll)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = stringResource(R.string.driver_identify),
            style = MaterialTheme.typography.titleLarge,
        )
        // A null challengeId selects the credentials step; any non-null id switches to the photo
        // step.
        if (state.challengeId == null) {
            Text(
                text = stringResource(R.string.driver_existing_registration),
                color = FenreNexColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Non-digits are dropped before the 11-digit cap, so pasting "123.456.789-09" stores
            // "12345678909" and any extra digits are cut off.
            OutlinedTextField(
                value = cpfState.value,
                onValueChange = { cpfState.value = it.filter(Char::isDigit).take(11) },
                modifier = Modifier.fillMaxWidth().testTag("driver-cpf"),
                enabled = !busy,
                label = { Text(stringResource(R.string.driver_cpf)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            // The PIN keeps only digits, capped at six, and is masked on screen.
            OutlinedTextField(
                value = pinState.value,
                onValueChange = { pinState.value = it.filter(Char::isDigit).take(6) },
                modifier = Modifier.fillMaxWidth().testTag("driver-pin"),
                enabled = !busy,
                label = { Text(stringResource(R.string.driver_portal_pin)) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
            )
            Text(
                text = stringResource(R.string.driver_pin_help),
                color = FenreNexColors.textMuted,
                style = MaterialTheme.typography.bodySmall,
            )
            // With the six-digit cap on the PIN, the button is enabled only when not busy, the CPF
            // has exactly 11 digits and the PIN has 4 to 6 digits. A 10-digit CPF or a 3-digit PIN
            // leaves it disabled.
            Button(
                onClick = {
                    scope.launch {
                        // The helper object is built with the callback and both input states and
                        // invoked at once, inside a coroutine that runs on the caller's scope.
                        DriverIdentityAuthenticate(onAuthenticate, cpfState, pinState)()
                    }
                },
                modifier = Modifier.fillMaxWidth().testTag("driver-authenticate"),
                enabled = !busy && cpfState.value.length == 11 && pinState.value.length >= 4,
            ) {
                Text(stringResource(R.string.driver_continue))
            }
        } else {
            // A null driver name shows as an empty title.
            Text(
                text = state.driverName.orEmpty(),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = stringResource(R.string.driver_photo_required),
                color = FenreNexColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The review branch depends on the caller's bitmap, not on portraitState. Retake
            // clears only portraitState, so the view returns to capture only once the caller
            // passes a null bitmap.
            if (bitmap != null) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = stringResource(R.string.driver_photo_preview),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(220.dp)
                        .testTag("driver-portrait-preview"),
                )
                // If portraitState is null while a bitmap is still shown, tapping Confirm launches
                // nothing.
                Button(
                    onClick = {
                        portraitState.value?.let { portrait ->
                            scope.launch {
                                DriverIdentitySubmitPhoto(submitPortrait, portrait)()
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().testTag("driver-photo-submit"),
                    enabled = !busy,
                ) {
                    Text(stringResource(R.string.driver_photo_confirm))
                }
                TextButton(
                    onClick = { portraitState.value = null },
                    enabled = !busy,
                ) {
                    Text(stringResource(R.string.driver_photo_retake))
                }
            } else {
                // The caller-supplied preview fills the space where the captured image will
                // appear.
                preview()
                Button(
                    onClick = {
                        scope.launch {
                            // The capture helper receives the context and the capturing, error and
                            // portrait states, so it can update all three from inside the
                            // coroutine.
                            DriverIdentityCapturePortrait(capturePortrait, context, capturingState, captureErrorState, portraitState)()
                        }
                    },
                    modifier = Modifier.fillMaxWidth().testTag("driver-photo-capture"),
                    enabled = !busy,
                ) {
                    Text(stringResource(R.string.driver_photo_take))
                }
            }
            Text(
                text = stringResource(R.string.driver_photo_disclosure),
                color = FenreNexColors.textMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The progress bar appears only while busy. The error text below it prefers
        // captureErrorState over state.error, so a local capture error hides any error held in the
        // state.
        if (busy) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        (captureErrorState.value ?: state.error)?.let { errorText ->
            Text(
                text = errorText,
                modifier = Modifier.testTag("driver-identity-error"),
                color = FenreNexColors.warning,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Close is disabled while a request is running.
        TextButton(
            onClick = onDismiss,
            modifier = Modifier.align(Alignment.End),
            enabled = !busy,
        ) {
            Text(stringResource(R.string.driver_close))
        }
    }
}
