package ai.vallavex.avatarkit.assets

import kotlinx.serialization.Serializable

/**
 * Camera settings: orientation, horizontal/vertical field of view (radians) and translation.
 *
 * All-zero values mean no camera override was specified (see [isEmpty]).
 */
@Serializable
data class CameraSettings(
    val rotation: Float,
    val fovXRadians: Float,
    val fovYRadians: Float,
    val translationX: Float,
    val translationY: Float,
    val translationZ: Float,
) {
    /**
     * Both factories can produce settings that read as no override. fromMap accepts any Number
     * (Int, Long, Double) and narrows it to Float. A numeric string such as "1.5" is not parsed
     * and becomes 0, so a map holding only strings also counts as no override.
     */
    companion object {
        /** Zero value = no camera override. */
        fun default() = CameraSettings(
            rotation = 0f,
            fovXRadians = 0f,
            fovYRadians = 0f,
            translationX = 0f,
            translationY = 0f,
            translationZ = 0f,
        )

        /** Builds settings from a map; missing or non-numeric entries become 0. */
        fun fromMap(map: Map<String, Any?>) = CameraSettings(
            rotation = (map["rotation"] as? Number)?.toFloat() ?: 0f,
            fovXRadians = (map["fovXRadians"] as? Number)?.toFloat() ?: 0f,
            fovYRadians = (map["fovYRadians"] as? Number)?.toFloat() ?: 0f,
            translationX = (map["translationX"] as? Number)?.toFloat() ?: 0f,
            translationY = (map["translationY"] as? Number)?.toFloat() ?: 0f,
            translationZ = (map["translationZ"] as? Number)?.toFloat() ?: 0f,
        )
    }

    /** True when all fields are zero — meaning no camera override was specified. */
    val isEmpty: Boolean
        get() = rotation == 0f && fovXRadians == 0f && fovYRadians == 0f
            && translationX == 0f && translationY == 0f && translationZ == 0f
}
