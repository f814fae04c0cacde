// A stand-in for the phone's camera, used because the host has none (tests only): one back lens
// (the road channel; no front lens, so the cabin is refused as on a phone without one) as camera2
// reports it (LIMITED level, 640x480 and 1280x720 YUV and private outputs, 720p camcorder
// profiles), free storage for recordings and the H.264 encoder in the codec list
// (AvcEncoderStandIn, which takes the recorder's input surface), so that CameraX binds analysis and
// video capture as on a device; on a screen of at least 1280x720 pixels (qualifiers "xxhdpi"), where
// 720p is a preview size. A preview beside both needs CameraX's GL stream sharing, which the host
// lacks. The lens opens but gives no frames. CameraX is process-wide: install and remove start it
// over.
package standin.camera

import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.os.Looper
import android.util.Size
import java.time.Duration
import androidx.camera.camera2.internal.DisplayInfoManager
import androidx.camera.lifecycle.ProcessCameraProvider
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCamcorderProfile
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.StreamConfigurationMapBuilder
import standin.mediacodec.AvcEncoderStandIn

object DeviceCameras {
    fun install() {
        remove()
        val context = RuntimeEnvironment.getApplication()
        val lens = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(lens).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME)
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 1280, 720))
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            // The builder takes the HAL's formats: BLOB (JPEG) and IMPLEMENTATION_DEFINED (private).
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().apply {
                listOf(Size(1280, 720), Size(640, 480)).forEach { size ->
                    addOutputSize(ImageFormat.YUV_420_888, size)
                    addOutputSize(HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED, size)
                }
                addOutputSize(HAL_PIXEL_FORMAT_BLOB, Size(1280, 720))
            }.build())
        }
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", lens)
        listOf(CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_720P).forEach { quality ->
            ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(30, quality, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 4_000_000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 96_000, 44_100, 1))
        }
        ShadowStatFs.registerStats(context.filesDir, 100_000, 100_000, 100_000)
        AvcEncoderStandIn.install()
    }

    /** CameraX answers on the main looper as time passes: lets it run until the condition holds (10 s at most). */
    fun until(condition: () -> Boolean) = repeat(100) {
        if (!condition()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)).also { Thread.sleep(20) }
    }

    fun remove() {
        val done = ProcessCameraProvider.shutdown()
        while (!done.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // CameraX keeps the screen's preview size process-wide too.
        DisplayInfoManager::class.java.getDeclaredMethod("releaseInstance").apply { isAccessible = true }.invoke(null)
    }

    private const val HAL_PIXEL_FORMAT_BLOB = 0x21
    private const val HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED = 0x22
}
