/*
 * Asks evidence to reserve an event video budget for the mode's name and the event id.
 */
package br.com.fenrenex.drive.camera

import java.util.Locale

internal suspend fun reserveEventVideoBudget(
    controller: CameraController,
    mode: CameraMode,
    eventId: String
): EvidenceStore.VideoBudget =
    controller.evidence.reserveEventVideo(mode.name.lowercase(Locale.ROOT), eventId)
