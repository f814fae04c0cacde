package br.com.fenrenex.drive.camera

import android.util.Size
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ConcurrentCamera
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner

/**
 * Binds one attempt: ROAD is the back lens, CABIN the front lens and DUAL the concurrent pair, each
 * with image analysis, a preview when asked and the recorder on the first lens when asked. An
 * unsupported combination throws IllegalArgumentException or UnsupportedOperationException, so
 * bindCameraWithFallback tries the next one. A bind from an older session does nothing.
 */
internal fun bindCamerasInternal(
    cameraProvider: ProcessCameraProvider,
    controller: CameraController,
    roadView: PreviewView,
    cabinView: PreviewView,
    session: Int,
    owner: LifecycleOwner,
    pair: List<CameraInfo>,
    binding: CameraBinding,
) {
    if (session != controller.generation) return
    cameraProvider.unbindAll()
    controller.bundles.clear()
    controller.videoCapture = null
    val lenses = when (binding.mode) {
        CameraMode.ROAD -> listOf(CameraMode.ROAD to CameraSelector.DEFAULT_BACK_CAMERA)
        CameraMode.CABIN -> listOf(CameraMode.CABIN to CameraSelector.DEFAULT_FRONT_CAMERA)
        CameraMode.DUAL -> pair.map { info ->
            (if (info.lensFacing == CameraSelector.LENS_FACING_FRONT) CameraMode.CABIN else CameraMode.ROAD) to info.cameraSelector
        }
    }
    if (lenses.size != if (binding.mode == CameraMode.DUAL) 2 else 1) {
        throw UnsupportedOperationException("Concurrent camera pair is not available")
    }
    var videoCapture: VideoCapture<Recorder>? = null
    val bundles = lenses.mapIndexed { index, (mode, selector) ->
        val useCases = mutableListOf<UseCase>(
            ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setResolutionSelector(
                    ResolutionSelector.Builder()
                        .setResolutionStrategy(ResolutionStrategy(Size(640, 480), ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER))
                        .build(),
                )
                .build()
                .also { analysis -> analysis.setAnalyzer(controller.analysisExecutor) { image -> controller.analyze(mode, image) } },
        )
        if (binding.withPreview) {
            useCases += Preview.Builder().build().also { it.surfaceProvider = (if (mode == CameraMode.CABIN) cabinView else roadView).surfaceProvider }
        }
        if (binding.withRecorder && index == 0) {
            val recorder = Recorder.Builder()
                .setQualitySelector(QualitySelector.from(Quality.HD, FallbackStrategy.lowerQualityOrHigherThan(Quality.SD)))
                .build()
            // A running recording goes on only in its own VideoCapture.
            useCases += (controller.recordingCapture ?: VideoCapture.withOutput(recorder)).also { videoCapture = it }
            controller.recordingMode = mode
        }
        CameraController.Bundle(mode, selector, useCases)
    }
    try {
        if (binding.mode == CameraMode.DUAL) {
            cameraProvider.bindToLifecycle(
                bundles.map { bundle ->
                    ConcurrentCamera.SingleCameraConfig(
                        bundle.selector,
                        UseCaseGroup.Builder().apply { bundle.useCases.forEach(::addUseCase) }.build(),
                        owner,
                    )
                },
            )
        } else {
            cameraProvider.bindToLifecycle(owner, bundles[0].selector, *bundles[0].useCases.toTypedArray())
        }
    } catch (exception: Exception) {
        cameraProvider.unbindAll()
        throw exception
    }
    controller.videoCapture = videoCapture
    controller.bundles += bundles
}
