/*
 * Converts avatar asset JSON text into a CharacterMeta in two stages. parseAvatarAsset first
 * checks that the required keys exist (models with gs and shape, animations with frameIdle, camera
 * and transform) and throws IllegalArgumentException if any is missing. It then fills an
 * AvatarAsset protobuf through builders, using resourceHolder, modelResourceHolder and resource
 * for the nested parts. fromJson maps that protobuf through mapModels, mapAnimations and
 * mapSettings, each turning protobuf Resource values into CharacterMeta.Resource with toMeta.
 * Missing optional parts become empty resources or nulls rather than errors.
 */
package ai.vallavex.avatarkit.assets

import ai.vallavex.avatarkit.model.driveningress.v2.AvatarAnimations
import ai.vallavex.avatarkit.model.driveningress.v2.AvatarAsset
import ai.vallavex.avatarkit.model.driveningress.v2.AvatarCamera
import ai.vallavex.avatarkit.model.driveningress.v2.AvatarModels
import ai.vallavex.avatarkit.model.driveningress.v2.AvatarTransform
import ai.vallavex.avatarkit.model.driveningress.v2.ModelResourceHolder
import ai.vallavex.avatarkit.model.driveningress.v2.Resource
import ai.vallavex.avatarkit.model.driveningress.v2.ResourceHolder

import org.json.JSONObject

/**
 * 将 AvatarAsset JSON 转换为 [CharacterMeta]。
 */
object AvatarAssetMapper {

    /**
     * 解析 JSON 并映射至 [CharacterMeta]
     *
     * @param bodyText  完整的 JSON 文本
     * @param avatarId  调用者提供的 avatarId
     */
    fun fromJson(bodyText: String, avatarId: String): CharacterMeta {
        // Text that is not valid JSON throws here, from the JSONObject constructor, before any key
        // checks run.
        val root = parseAvatarAsset(bodyText)
        // updatedAt comes straight from the raw JSON rather than from the parsed AvatarAsset; when
        // the key is missing it defaults to an empty string.
        val updatedAt = JSONObject(bodyText).optString("updatedAt", "")
        // avatarId is taken from the caller, not from the JSON, so the same asset text can be
        // mapped under different ids.
        return CharacterMeta(
            avatarId = avatarId,
            version = root.version,
            updatedAt = updatedAt,
            models = mapModels(root.models),
            animations = mapAnimations(root),
            settings = mapSettings(root),
            compatibilityFlags = root.compatibilityFlagsList.toList(),
        )
    }

    /**
     * Parse raw JSON into AvatarAsset (network type). Throws on invalid format.
     */
    private fun parseAvatarAsset(bodyText: String): AvatarAsset {
        // All structural checks come before any building, so an asset missing a required key is
        // rejected without a partially built result.
        val j = JSONObject(bodyText)
        val modelsJson = j.optJSONObject("models")
            ?: throw IllegalArgumentException("Not an AvatarAsset: missing 'models'")
        // Only the presence of the 'gs' key is checked here, not its contents.
        if (!modelsJson.has("gs")) throw IllegalArgumentException("Not an AvatarAsset: missing 'models.gs' (legacy or unsupported format)")
        if (!modelsJson.has("shape")) throw IllegalArgumentException("Invalid AvatarAsset: missing 'models.shape'")
        val animationsJson = j.optJSONObject("animations")
            ?: throw IllegalArgumentException("Invalid AvatarAsset: missing 'animations'")
        if (!animationsJson.has("frameIdle")) throw IllegalArgumentException("Invalid AvatarAsset: missing 'animations.frameIdle'")
        if (!j.has("camera")) throw IllegalArgumentException("Invalid AvatarAsset: missing 'camera'")
        if (!j.has("transform")) throw IllegalArgumentException("Invalid AvatarAsset: missing 'transform'")

        val builder = AvatarAsset.newBuilder()
        // A missing or empty version leaves the builder's version untouched.
        j.optString("version", "").takeIf { it.isNotEmpty() }?.let { builder.version = it }
        val compatArray = j.optJSONArray("compatibilityFlags")
        // Flags are appended in array order; without the array none are added.
        if (compatArray != null) for (i in 0 until compatArray.length()) builder.addCompatibilityFlags(compatArray.getString(i))
        // The models and animations objects are known to exist from the checks above, so these
        // blocks always run for an accepted asset.
        j.optJSONObject("models")?.let { m ->
            val mb = AvatarModels.newBuilder()
            m.optJSONObject("shape")?.let { mb.shape = resourceHolder(it) }
            m.optJSONObject("gs")?.let { mb.gs = modelResourceHolder(it) }
            builder.models = mb.build()
        }
        j.optJSONObject("animations")?.let { a ->
            val ab = AvatarAnimations.newBuilder()
            a.optJSONObject("frameIdle")?.let { ab.frameIdle = resourceHolder(it) }
            a.optJSONObject("frameFallback")?.let { ab.frameFallback = resourceHolder(it) }
            builder.animations = ab.build()
        }
        // Each camera field missing from the JSON becomes 0.0; every value is narrowed from Double
        // to Float.
        j.optJSONObject("camera")?.let { cam ->
            builder.camera = AvatarCamera.newBuilder()
                .setFovXRadians(cam.optDouble("fovXRadians", 0.0).toFloat())
                .setFovYRadians(cam.optDouble("fovYRadians", 0.0).toFloat())
                .setRotation(cam.optDouble("rotation", 0.0).toFloat())
                .setTranslationX(cam.optDouble("translationX", 0.0).toFloat())
                .setTranslationY(cam.optDouble("translationY", 0.0).toFloat())
                .setTranslationZ(cam.optDouble("translationZ", 0.0).toFloat())
                .build()
        }
        // Scale defaults to 1.0 and the offsets to 0.0, so {"x": 0.5} yields scale 1, x 0.5, y 0.
        j.optJSONObject("transform")?.let { tf ->
            builder.transform = AvatarTransform.newBuilder()
                .setScale(tf.optDouble("scale", 1.0).toFloat())
                .setX(tf.optDouble("x", 0.0).toFloat())
                .setY(tf.optDouble("y", 0.0).toFloat())
                .build()
        }
        return builder.build()
    }

    /**
     * With no 'resource' object the holder is built empty, and reading its resource later gives
     * the protobuf default instance.
     */
    private fun resourceHolder(obj: JSONObject): ResourceHolder {
        val rb = ResourceHolder.newBuilder()
        obj.optJSONObject("resource")?.let { rb.setResource(resource(it)) }
        return rb.build()
    }

    /**
     * xrResource is set only when the JSON has it, which lets mapModels tell an absent XR variant
     * apart from a present one.
     */
    private fun modelResourceHolder(obj: JSONObject): ModelResourceHolder {
        val rb = ModelResourceHolder.newBuilder()
        obj.optJSONObject("resource")?.let { rb.setResource(resource(it)) }
        obj.optJSONObject("xrResource")?.let { rb.setXrResource(resource(it)) }
        return rb.build()
    }

    /**
     * Any missing type, local or remote field becomes an empty string.
     */
    private fun resource(obj: JSONObject): Resource {
        return Resource.newBuilder()
            .setType(obj.optString("type", ""))
            .setLocal(obj.optString("local", ""))
            .setRemote(obj.optString("remote", ""))
            .build()
    }

    // -------------------------------------------------------------------------
    // models
    // -------------------------------------------------------------------------

    private fun mapModels(models: AvatarModels): CharacterMeta.Models {
        // Used when a model is unset, so CharacterMeta.Models always holds non-null shape and gs
        // entries.
        val emptyResource = CharacterMeta.Resource("", "", "")

        val shape = if (models.hasShape()) {
            CharacterMeta.ModelResource(models.shape.resource.toMeta())
        } else {
            CharacterMeta.ModelResource(emptyResource)
        }

        val gs = if (models.hasGs()) {
            val gsRes = models.gs.resource.toMeta()
            // The XR resource is carried through only when it was present in the JSON; otherwise
            // the ModelResource gets null.
            val xrRes = if (models.gs.hasXrResource()) models.gs.xrResource.toMeta() else null
            CharacterMeta.ModelResource(gsRes, xrRes)
        } else {
            CharacterMeta.ModelResource(emptyResource)
        }

        return CharacterMeta.Models(shape = shape, gs = gs)
    }

    // -------------------------------------------------------------------------
    // animations
    // -------------------------------------------------------------------------

    private fun mapAnimations(asset: AvatarAsset): CharacterMeta.Animations {
        val anim = asset.animations

        // frameIdle is never null in the result: an unset idle frame becomes an all-empty
        // resource.
        val frameIdle = if (anim.hasFrameIdle()) {
            CharacterMeta.AnimationResource(resource = anim.frameIdle.resource.toMeta())
        } else {
            CharacterMeta.AnimationResource(CharacterMeta.Resource("", "", ""))
        }

        // frameFallback, unlike frameIdle, stays null when it is absent.
        val frameFallback = if (anim.hasFrameFallback()) {
            CharacterMeta.AnimationResource(resource = anim.frameFallback.resource.toMeta())
        } else {
            null
        }

        return CharacterMeta.Animations(
            frameIdle = frameIdle,
            frameFallback = frameFallback,
        )
    }

    // -------------------------------------------------------------------------
    // settings
    // -------------------------------------------------------------------------

    private fun mapSettings(asset: AvatarAsset): CharacterMeta.CharacterSettings {
        // Camera values are copied field by field into CameraSettings; an unset camera yields
        // null.
        val camera = if (asset.hasCamera()) {
            val c = asset.camera
            CameraSettings(
                rotation = c.rotation,
                fovXRadians = c.fovXRadians,
                fovYRadians = c.fovYRadians,
                translationX = c.translationX,
                translationY = c.translationY,
                translationZ = c.translationZ,
            )
        } else {
            null
        }

        // The transform's x and y are passed through unchanged as xRatio and yRatio.
        val transform = if (asset.hasTransform()) {
            CharacterMeta.TransformSettings(
                xRatio = asset.transform.x,
                yRatio = asset.transform.y,
                scale = asset.transform.scale,
            )
        } else {
            null
        }

        return CharacterMeta.CharacterSettings(camera = camera, transform = transform)
    }

    // -------------------------------------------------------------------------
    // Resource -> Resource (proto Resource to CharacterMeta.Resource)
    // -------------------------------------------------------------------------

    private fun Resource.toMeta() = CharacterMeta.Resource(
        type = type,
        local = local,
        remote = remote,
    )
}
