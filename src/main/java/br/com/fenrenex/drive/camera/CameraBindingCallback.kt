/*
 * Wraps the values needed for camera binding: it captures the provider, controller, two preview
 * views, session number, lifecycle owner and camera pair. A callback that takes only a
 * CameraBinding can then forward them all to bindCamerasInternal.
 */
package br.com.fenrenex.drive.camera

import androidx.camera.core.CameraInfo
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner

internal class CameraBindingCallback(
    private val cameraProvider: ProcessCameraProvider,
    private val controller: CameraController,
    private val roadView: PreviewView,
    private val cabinView: PreviewView,
    private val session: Int,
    private val owner: LifecycleOwner,
    private val pair: List<CameraInfo>
) : (CameraBinding) -> Unit {
    /**
     * Each call passes the same captured values, plus whichever binding it receives.
     */
    override fun invoke(binding: CameraBinding) {
        bindCamerasInternal(cameraProvider, controller, roadView, cabinView, session, owner, pair, binding)
    }
}
