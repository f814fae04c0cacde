// Stand-in for MediaPipe tasks-vision (com.google.mediapipe:tasks-vision), used because that library is not served here.
package com.google.mediapipe.tasks.vision.core

enum class RunningMode { IMAGE, VIDEO, LIVE_STREAM }
