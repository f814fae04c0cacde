package br.com.fenrenex.drive.camera

import java.io.File

/**
 * Estado observável da câmera.
 *
 * Os campos de vídeo são [recording]/[finalizingRecording]/[eventVideoActive];
 * qualquer um deles ativo torna [captureBusy] verdadeiro.
 */
data class CameraState(
    val activeMode: CameraMode = CameraMode.ROAD,
    val ready: Boolean = false,
    val concurrentSupported: Boolean? = null,
    val concurrentCaptureSupported: Boolean? = null,
    val recordingSupported: Boolean = false,
    val recording: Boolean = false,
    val finalizingRecording: Boolean = false,
    val eventVideoActive: Boolean = false,
    val faceCount: Int? = null,
    val phoneVisible: Boolean? = null,
    val visiblePersons: Int? = null,
    val objectDetectionError: String? = null,
    val eyesOpenProbability: Float? = null,
    val eyesClosedWarning: Boolean = false,
    val closedForMs: Long = 0L,
    /** Observação facial mais recente. */
    val driverFace: DriverFaceObservation? = null,
    /** Estado atual do monitoramento DMS. */
    val driverDms: DriverDmsObservation = DriverDmsObservation(),
    val driverDmsError: String? = null,
    val message: String = "",
    val error: String? = null,
    val snapshotFiles: List<File> = emptyList(),
    val recordedFiles: List<File> = emptyList()
) {
    /**
     * Verdadeiro quando o aparelho declara suporte a câmeras concorrentes e a
     * captura concorrente não foi recusada.
     */
    val concurrentAvailable: Boolean
        get() = concurrentSupported == true && concurrentCaptureSupported != false

    /** Verdadeiro enquanto QUALQUER captura de vídeo está em andamento. */
    val captureBusy: Boolean
        get() = recording || finalizingRecording || eventVideoActive

    /** Escolhe o modo de câmera a vincular para vídeo no canal dado. */
    internal fun videoMode(
        channel: Int,
        hasPublisher: Boolean,
        captureInProgress: Boolean
    ): CameraMode {
        // Once DUAL is bound it is kept for any channel, publisher or capture state.
        if (activeMode == CameraMode.DUAL) return CameraMode.DUAL

        return when {
            // A switch to DUAL is chosen only with no publisher and no capture running;
            // concurrentAvailable also counts an unknown (null) capture support as available.
            !hasPublisher && concurrentAvailable && !captureInProgress -> CameraMode.DUAL
            // Channel 1 maps to ROAD; every other value, including 0 or negatives, falls through
            // to CABIN.
            channel == 1 -> CameraMode.ROAD
            else -> CameraMode.CABIN
        }
    }
}
