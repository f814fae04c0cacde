/*
 * Runs a MediaPipe object detector on single still bitmaps and reports phones and people seen in
 * the cabin. The detector allows only the "person" and "cell phone" categories and uses a 0.5
 * score threshold. detect first shrinks the frame with prepareInput, then runs the model. It
 * converts each pixel box into fractions of that shrunken input and sorts the boxes into phone and
 * person lists. One detector is built in the constructor and kept until close releases it.
 */
package br.com.fenrenex.drive.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.objectdetector.ObjectDetector
import kotlin.math.roundToInt

class CabinObjectDetector(context: Context) : AutoCloseable {
    /**
     * IMAGE mode makes each detect call a standalone synchronous run on one picture, executed on
     * the CPU and capped at 25 results.
     */
    private val detector = ObjectDetector.createFromOptions(
        context,
        ObjectDetector.ObjectDetectorOptions.builder()
            .setBaseOptions(
                BaseOptions.builder()
                    .setModelAssetPath("models/efficientdet_lite0_int8.tflite")
                    .setDelegate(Delegate.CPU)
                    .build(),
            )
            .setRunningMode(RunningMode.IMAGE)
            .setCategoryAllowlist(listOf("person", "cell phone"))
            .setScoreThreshold(0.50f)
            .setMaxResults(25)
            .build(),
    )

    fun detect(bitmap: Bitmap): CabinObjects {
        // Boxes come back in the coordinates of this downscaled copy, which is why the
        // normalisation below divides by input's size, not bitmap's.
        val input = prepareInput(bitmap)
        val image = BitmapImageBuilder(input).build()
        // The finally block closes the MediaPipe image even when detection throws.
        try {
            val detections = detector.detect(image).detections()
            val phones = ArrayList<CabinObjectBox>()
            val persons = ArrayList<CabinObjectBox>()
            detections.forEach { detection ->
                val box = detection.boundingBox()
                // Bounding box normalised to the input size and clamped to [0, 1]
                val bounds = FrameRect(
                    left = (box.left / input.width).coerceIn(0f, 1f),
                    top = (box.top / input.height).coerceIn(0f, 1f),
                    right = (box.right / input.width).coerceIn(0f, 1f),
                    bottom = (box.bottom / input.height).coerceIn(0f, 1f),
                )
                // Skips detections whose clamped bounds are not valid, so none of their categories
                // reach either list.
                if (!bounds.valid) return@forEach
                // A detection may carry several categories, so the same bounds can land in both
                // lists. Names outside the two cases are ignored.
                detection.categories().forEach { category ->
                    val objectBox = CabinObjectBox(bounds, category.score())
                    when (category.categoryName()) {
                        "cell phone" -> phones += objectBox
                        "person" -> persons += objectBox
                    }
                }
            }
            // visiblePersons counts person-labelled entries, not distinct boxes.
            return CabinObjects(phones.isNotEmpty(), persons.size, phones.toList(), persons.toList())
        } finally {
            image.close()
        }
    }

    override fun close() = detector.close()

    companion object {
        // Downscales so the longer side is at most 320 px, never upscaling
        internal fun prepareInput(bitmap: Bitmap): Bitmap {
            // For 1280x720 the scale is 0.25, giving 320x180. For 200x100 the scale is 1, giving a
            // same-size copy.
            val scale = minOf(1f, 320f / maxOf(bitmap.width, bitmap.height))
            // Keeps a side from rounding to zero. For 4000x5 the scale is 0.08, and the height of
            // 0.4 rounds to 0, so it becomes 1.
            val targetWidth = (bitmap.width * scale).roundToInt().coerceAtLeast(1)
            val targetHeight = (bitmap.height * scale).roundToInt().coerceAtLeast(1)
            val target = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
            // A null source rectangle stretches the whole bitmap into the target. The filter flag
            // smooths the downsampling.
            Canvas(target).drawBitmap(
                bitmap,
                null,
                Rect(0, 0, targetWidth, targetHeight),
                Paint(Paint.FILTER_BITMAP_FLAG),
            )
            return target
        }
    }
}
