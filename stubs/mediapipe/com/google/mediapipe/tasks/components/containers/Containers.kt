// Stand-in for MediaPipe tasks-vision (com.google.mediapipe:tasks-vision), used because that library is not served here.
package com.google.mediapipe.tasks.components.containers

import android.graphics.RectF

class Category(private val score: Float, private val categoryName: String) {
    fun score(): Float = score
    fun categoryName(): String = categoryName
}

class Detection(private val categories: List<Category>, private val boundingBox: RectF) {
    fun categories(): List<Category> = categories
    fun boundingBox(): RectF = boundingBox
}

class NormalizedLandmark(private val x: Float, private val y: Float) {
    fun x(): Float = x
    fun y(): Float = y
}
