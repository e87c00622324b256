/*
 * Models a character package's metadata as kotlinx.serialization data classes, in which a
 * top-level record nests descriptors for the camera, models, animations and background, plus
 * placement settings. Each asset is a Resource holding a type and a local and a remote location,
 * and a ModelResource can pair one with an XR variant. A field with a default may be absent from
 * the input, but decoding fails if a field without one is missing.
 */
package ai.vallavex.avatarkit.assets

import kotlinx.serialization.Serializable

@Serializable
data class CharacterMeta(
    val characterId: String,
    val version: String,
    val createdAt: String? = null,
    val updatedAt: String,
    val camera: ModelResource? = null,
    val models: Models,
    val animations: Animations,
    val background: BackgroundResource? = null,
    val characterSettings: CharacterSettings,
    val compatibilityFlags: List<String> = emptyList(),
    val _cachedModelType: String? = null,
) {
    @Serializable
    data class Resource(
        val type: String,
        val local: String,
        val remote: String,
    )

    @Serializable
    data class ModelResource(
        val resource: Resource,
        val xrResource: Resource? = null,
    )

    /**
     * Only shape and gsStandard must be present, so code that reads gsHigh or gsUltra has to
     * handle null.
     */
    @Serializable
    data class Models(
        val shape: ModelResource,
        val gsStandard: ModelResource,
        val gsHigh: ModelResource? = null,
        val gsUltra: ModelResource? = null,
    )

    @Serializable
    data class AnimationResource(
        val resource: Resource,
    )

    /**
     * frameIdle is the one required animation; the other two decode to null when absent.
     */
    @Serializable
    data class Animations(
        val frameIdle: AnimationResource,
        val frameMono: AnimationResource? = null,
        val audioMono: AnimationResource? = null,
    )

    @Serializable
    data class BackgroundResource(
        val resource: Resource,
    )

    @Serializable
    data class CharacterSettings(
        val camera: CameraSettings? = null,
        val transform: TransformSettings? = null,
    )

    /**
     * With the defaults, an empty object decodes to zero offset and scale 1.
     */
    @Serializable
    data class TransformSettings(
        val x: Float = 0f,
        val y: Float = 0f,
        val scale: Float = 1f,
    )
}
