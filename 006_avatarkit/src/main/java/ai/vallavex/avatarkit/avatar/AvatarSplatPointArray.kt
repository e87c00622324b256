/*
 * Wraps a raw float buffer whose first two slots form a header: the point count and a compute time
 * in milliseconds. fromFloatArray reads that header and keeps the whole buffer, header included,
 * as points without copying it.
 */
package ai.vallavex.avatarkit.avatar

/**
 * Point array with metadata
 * Layout: [point_count, compute_time_ms, ...]
 */
data class AvatarSplatPointArray(
    val points: FloatArray,      // Raw float array
    val pointCount: Int,         // First element
    val computeTimeMs: Float     // Second element
) {
    companion object {
        /**
         * Create AvatarSplatPointArray from raw FloatArray
         */
        fun fromFloatArray(array: FloatArray): AvatarSplatPointArray {
            // The input must hold at least two elements. toInt truncates, so 1200.0 gives 1200 and
            // 12.9 gives 12.
            val pointCount = array[0].toInt()
            val computeTimeMs = array[1]

            return AvatarSplatPointArray(
                points = array,
                pointCount = pointCount,
                computeTimeMs = computeTimeMs
            )
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AvatarSplatPointArray) return false

        // points is compared by reference, so two wrappers are equal only when they share the same
        // array instance. compareTo treats two NaN times as equal.
        return points == other.points &&
                pointCount == other.pointCount &&
                computeTimeMs.compareTo(other.computeTimeMs) == 0
    }

    override fun hashCode(): Int {
        var result = points.contentHashCode()
        result = 31 * result + pointCount
        result = 31 * result + computeTimeMs.hashCode()
        return result
    }
}
