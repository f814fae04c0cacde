/*
 * Immutable 3D vector arithmetic: each operator returns a new Vec3, and norm is the square root of
 * the vector's dot product with itself.
 */
package br.com.fenrenex.drive.vehicle

import kotlin.math.sqrt

/**
 * A 3-axis vector in sensor coordinates (m/s² for forces); cross is right-handed.
 */
data class Vec3(val x: Double, val y: Double, val z: Double) {
    operator fun plus(other: Vec3) = Vec3(x + other.x, y + other.y, z + other.z)
    operator fun minus(other: Vec3) = Vec3(x - other.x, y - other.y, z - other.z)
    operator fun times(factor: Double) = Vec3(x * factor, y * factor, z * factor)
    fun dot(other: Vec3) = x * other.x + y * other.y + z * other.z
    /**
     * For example, (1,0,0) × (0,1,0) gives (0,0,1).
     */
    fun cross(other: Vec3) = Vec3(y * other.z - z * other.y, z * other.x - x * other.z, x * other.y - y * other.x)
    fun norm() = sqrt(dot(this))
    /**
     * A zero vector yields 1/0 = Infinity, so every component becomes NaN (0 × Infinity).
     */
    fun normalized() = this * (1.0 / norm())
}
