/*
 * Holds one splat point: fixed-size position, color, scale and rotation vectors plus a scalar
 * opacity. Construction rejects vectors of the wrong size, and equality compares array contents
 * rather than array references.
 */
package ai.vallavex.avatarkit.avatar

/**
 * Avatar splat point data model
 */
data class AvatarSplatPoint(
    val position: FloatArray,  // 3D position - 3 elements
    val color: FloatArray,     // Color - 3 elements
    val opacity: Float,        // Opacity - 1 element
    val scale: FloatArray,     // Scale - 3 elements
    val rotation: FloatArray   // Rotation - 4 elements
) {
    /**
     * Validate array sizes
     */
    init {
        // Each require throws IllegalArgumentException with its message when a size is wrong, so
        // no instance can exist with mismatched vector lengths.
        require(position.size == 3) { "Position must have 3 elements" }
        require(color.size == 3) { "Color must have 3 elements" }
        require(scale.size == 3) { "Scale must have 3 elements" }
        require(rotation.size == 4) { "Rotation must have 4 elements" }
    }

    /**
     * Compares the arrays element by element, while opacity uses a plain float comparison.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AvatarSplatPoint

        if (!position.contentEquals(other.position)) return false
        if (!color.contentEquals(other.color)) return false
        if (opacity != other.opacity) return false
        if (!scale.contentEquals(other.scale)) return false
        if (!rotation.contentEquals(other.rotation)) return false

        return true
    }

    /**
     * Hashes the same five fields as equals, in the same order, using content hashes for the
     * arrays.
     */
    override fun hashCode(): Int {
        var result = position.contentHashCode()
        result = 31 * result + color.contentHashCode()
        result = 31 * result + opacity.hashCode()
        result = 31 * result + scale.contentHashCode()
        result = 31 * result + rotation.contentHashCode()
        return result
    }
}
