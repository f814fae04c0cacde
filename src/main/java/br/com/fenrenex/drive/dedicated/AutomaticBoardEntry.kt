/*
 * Tracks whether automatic entry is still pending and turns the device's readiness flags into one
 * action per call to next.
 */
package br.com.fenrenex.drive.dedicated

class AutomaticBoardEntry(
    pending: Boolean = true,
    setupRequested: Boolean = false,
) {
    var pending: Boolean = pending
        private set

    var setupRequested: Boolean = setupRequested
        private set

    fun request() {
        pending = true
        setupRequested = false
    }

    fun consume() {
        pending = false
        setupRequested = false
    }

    fun next(
        ready: Boolean,
        pinConfigured: Boolean,
        active: Boolean,
        screenLocked: Boolean,
    ): AutomaticBoardAction {
        // Returns NONE unless entry is pending, the device is ready and the screen is unlocked,
        // and pending stays set.
        if (!pending || !ready || screenLocked) return AutomaticBoardAction.NONE
        return when {
            active -> {
                consume()
                AutomaticBoardAction.NONE
            }

            // Pending stays true, so a later call can activate once a PIN is configured.
            !pinConfigured -> {
                setupRequested = true
                AutomaticBoardAction.SET_UP_PIN
            }

            else -> {
                consume()
                AutomaticBoardAction.ACTIVATE
            }
        }
    }
}
