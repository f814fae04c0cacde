/*
 * Hosts the Compose UI and keeps a DedicatedModeController in step with the activity lifecycle.
 * onCreate builds the controller from saved flags, shows DriveApp with it and polls lock task
 * state while resumed. Resume, window focus and launcher or home intents are passed on to the
 * controller, and onSaveInstanceState writes both flags back from its state so they survive
 * recreation.
 */
package br.com.fenrenex.drive

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import br.com.fenrenex.drive.dedicated.DedicatedModeController
import br.com.fenrenex.drive.ui.DriveApp
import br.com.fenrenex.drive.ui.theme.FenreNexTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Activity principal do app.
 *
 * Exibe a interface Compose ([DriveApp]) e mantém o [DedicatedModeController].
 */
class MainActivity : ComponentActivity() {

    private lateinit var dedicatedMode: DedicatedModeController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(0xFF060B18.toInt()),
            navigationBarStyle = SystemBarStyle.dark(0xFF060B18.toInt())
        )
        // With no saved state, automatic entry starts pending and setup unrequested; a restored
        // bundle that lacks a key reads as false.
        dedicatedMode = DedicatedModeController(
            activity = this,
            automaticEntryPending = savedInstanceState
                ?.getBoolean(AUTOMATIC_ENTRY_PENDING) ?: true,
            initialSetupRequested = savedInstanceState
                ?.getBoolean(INITIAL_SETUP_REQUESTED) ?: false
        )
        setContent {
            FenreNexTheme {
                DriveApp(controller = dedicatedMode)
            }
        }
        // Enquanto a activity estiver em primeiro plano, verifica a cada segundo se o lock task mudou
        lifecycleScope.launch {
            // The loop stops whenever the activity leaves RESUMED and restarts on each resume; the
            // first check runs one second after resuming because the delay comes first.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (isActive) {
                    delay(1_000L)
                    dedicatedMode.refreshIfLockTaskChanged()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (::dedicatedMode.isInitialized) dedicatedMode.onResume()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later getIntent calls see it instead of the launch intent.
        setIntent(intent)
        // Only ACTION_MAIN with a launcher or home category asks for automatic entry; other
        // intents are just stored.
        if (intent.action == Intent.ACTION_MAIN &&
            (intent.hasCategory(Intent.CATEGORY_LAUNCHER) || intent.hasCategory(Intent.CATEGORY_HOME))
        ) {
            dedicatedMode.requestAutomaticEntry()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(AUTOMATIC_ENTRY_PENDING, dedicatedMode.state.value.automaticEntryPending)
        outState.putBoolean(
            INITIAL_SETUP_REQUESTED,
            dedicatedMode.state.value.initialSetupRequested
        )
        super.onSaveInstanceState(outState)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && ::dedicatedMode.isInitialized) dedicatedMode.refresh()
    }

    /**
     * Save and restore use these same keys, so changing one side drops the saved flags.
     */
    private companion object {
        const val AUTOMATIC_ENTRY_PENDING = "dedicated_automatic_entry_pending"
        const val INITIAL_SETUP_REQUESTED = "dedicated_initial_setup_requested"
    }
}
