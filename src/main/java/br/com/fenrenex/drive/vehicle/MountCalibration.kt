/*
 * Builds a device-to-vehicle axis frame from a gravity reading and converts acceleration into
 * forward and sideways g. create returns null unless gravity norm lies in 8.0..11.5, normalized y
 * is at least 0.5, and the derived forward axis is long enough.
 */
package br.com.fenrenex.drive.vehicle

data class MountCalibration(val up: Vec3, val forward: Vec3, val right: Vec3, val bias: Vec3) {
    fun forces(acceleration: Vec3, gravity: Vec3): Pair<Double, Double> {
        val linear = (acceleration - gravity) - bias
        return linear.dot(forward) / STANDARD_GRAVITY to linear.dot(right) / STANDARD_GRAVITY
    }

    companion object {
        const val STANDARD_GRAVITY = 9.80665

        fun create(gravity: Vec3, bias: Vec3): MountCalibration? {
            val magnitude = gravity.norm()
            if (magnitude !in 8.0..11.5) return null
            val up = gravity.normalized()
            if (up.y < 0.5) return null
            val horizontalForward = Vec3(0.0, 0.0, -1.0)
            // Removes from (0, 0, -1) its component along up, leaving the part perpendicular to up
            // as forward.
            val forward = (horizontalForward - up * horizontalForward.dot(up))
            if (forward.norm() < 0.5) return null
            val resolvedForward = forward.normalized()
            val right = resolvedForward.cross(up).normalized()
            return MountCalibration(up, resolvedForward, right, bias)
        }
    }
}
