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

/**
 * Vincula o modo pedido, degrada o modo concorrente para [CameraMode.ROAD]
 * quando o aparelho não suporta o par e tenta as combinações seguintes quando
 * uma tentativa é rejeitada com [IllegalArgumentException] ou
 * [UnsupportedOperationException].
 *
 * Com `preserveConcurrent`, um pedido DUAL sem suporte concorrente falha em vez
 * de degradar.
 */
fun bindCameraWithFallback(
    requested: CameraMode,
    concurrentSupported: Boolean,
    hasPreview: Boolean,
    preserveConcurrent: Boolean = false,
    bind: (CameraBinding) -> Unit
): CameraBinding {
    // Checked before the ROAD downgrade below, so a preserved DUAL request fails here instead of
    // silently becoming ROAD.
    if (requested == CameraMode.DUAL && preserveConcurrent && !concurrentSupported) {
        throw UnsupportedOperationException(
            "Concurrent camera pair is no longer available"
        )
    }
    val mode = if (requested == CameraMode.DUAL && !concurrentSupported) {
        CameraMode.ROAD
    } else {
        requested
    }
    val attempts = mutableListOf<CameraBinding>()

    // With DUAL plus a preview, the recorder attempt is skipped and the first try is without
    // recorder.
    if (mode != CameraMode.DUAL || !hasPreview) {
        attempts += CameraBinding(
            mode = mode,
            withRecorder = true,
            withPreview = hasPreview
        )
    }
    attempts += CameraBinding(
        mode = mode,
        withRecorder = false,
        withPreview = hasPreview
    )

    // Example, preserved DUAL with preview: tries (DUAL, no recorder, preview), then (DUAL,
    // recorder) and (DUAL, no recorder) without passing the preview.
    if (mode == CameraMode.DUAL && preserveConcurrent && hasPreview) {
        // Mantém o modo concorrente, tentando também sem o destino de preview.
        attempts += CameraBinding(
            mode = mode,
            withRecorder = true
        )
        attempts += CameraBinding(
            mode = mode,
            withRecorder = false
        )
    } else {
        // Only a non-preserved DUAL gets a final ROAD attempt.
        if (mode == CameraMode.DUAL && !preserveConcurrent) {
            attempts += CameraBinding(
                mode = CameraMode.ROAD,
                withRecorder = false,
                withPreview = hasPreview
            )
        }
    }

    var failure: Exception? = null
    // Attempts run in order and the first bind that returns wins; any other exception type escapes
    // at once.
    for (binding in attempts) {
        try {
            bind(binding)
            return binding
        } catch (exception: IllegalArgumentException) {
            failure = exception
        } catch (exception: UnsupportedOperationException) {
            failure = exception
        }
    }
    // attempts is never empty, so reaching here means every bind failed and the last failure is
    // rethrown.
    throw checkNotNull(failure)
}

/**
 * Verdadeiro quando há um preview vinculado que não está mais anexado e nada
 * (publicação ou captura) impede o rebind sem preview.
 */
fun needsHeadlessRebind(
    hasBoundPreview: Boolean,
    previewAttached: Boolean,
    hasPublisher: Boolean,
    captureInProgress: Boolean
): Boolean = hasBoundPreview &&
    !previewAttached &&
    !hasPublisher &&
    !captureInProgress
