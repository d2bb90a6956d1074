// Stand-in for ARCore's Pose (the AR device is not available on this host): a translation and a
// rotation quaternion (x, y, z, w).
package com.google.ar.core

class Pose(val translation: FloatArray, val rotation: FloatArray) {

    /** This pose followed by [rhs]: [rhs]'s translation is turned by this rotation, then moved. */
    fun compose(rhs: Pose): Pose {
        val (x, y, z, w) = rotation.toList()
        val (vx, vy, vz) = rhs.translation.toList()
        // v' = v + 2w(q × v) + 2 q × (q × v)
        val cx = y * vz - z * vy
        val cy = z * vx - x * vz
        val cz = x * vy - y * vx
        val turned = floatArrayOf(
            vx + 2 * (w * cx + y * cz - z * cy),
            vy + 2 * (w * cy + z * cx - x * cz),
            vz + 2 * (w * cz + x * cy - y * cx)
        )
        val (bx, by, bz, bw) = rhs.rotation.toList()
        return Pose(
            FloatArray(3) { translation[it] + turned[it] },
            floatArrayOf(
                w * bx + x * bw + y * bz - z * by,
                w * by - x * bz + y * bw + z * bx,
                w * bz + x * by - y * bx + z * bw,
                w * bw - x * bx - y * by - z * bz
            )
        )
    }

    /** Where this pose is, without its rotation. */
    fun extractTranslation() = makeTranslation(translation[0], translation[1], translation[2])

    companion object {
        @JvmField
        val IDENTITY = makeTranslation(0f, 0f, 0f)

        @JvmStatic
        fun makeTranslation(tx: Float, ty: Float, tz: Float) =
            Pose(floatArrayOf(tx, ty, tz), floatArrayOf(0f, 0f, 0f, 1f))
    }
}
