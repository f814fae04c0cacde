// Stand-in for MediaPipe tasks-vision (com.google.mediapipe:tasks-vision), used because that library is not served here.
package com.google.mediapipe.tasks.core

enum class Delegate { CPU, GPU }

/** Keeps the model path and delegate; the stand-in never loads the model. */
class BaseOptions private constructor(val modelAssetPath: String?, val delegate: Delegate) {
    class Builder internal constructor() {
        private var modelAssetPath: String? = null
        private var delegate = Delegate.CPU
        fun setModelAssetPath(path: String) = apply { modelAssetPath = path }
        fun setDelegate(value: Delegate) = apply { delegate = value }
        fun build() = BaseOptions(modelAssetPath, delegate)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
