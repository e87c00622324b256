/*
 * Converts avatar asset JSON text into a CharacterMeta in two stages. First, parseAvatarAsset
 * checks the required keys and fills an AvatarAsset builder. Then mapModels, mapAnimations and
 * mapSettings turn the built asset into the parts of CharacterMeta. resourceHolder,
 * modelResourceHolder and resource build the nested resource objects that models and animations
 * share. The object keeps no state, so calls can run in any order; malformed input surfaces as
 * IllegalArgumentException from the checks or as an org.json exception from parsing.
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
 * Maps an AvatarAsset JSON document to [CharacterMeta].
 */
internal object AvatarAssetMapper {
    /**
     * Every check in parseAvatarAsset runs before any CharacterMeta is built, so an invalid
     * document throws and nothing partial is returned; the three null arguments are positions this
     * mapper never fills.
     */
    fun fromJson(bodyText: String, fallbackId: String): CharacterMeta {
        val asset = parseAvatarAsset(bodyText)
        // The text is parsed a second time because updatedAt is read straight from the JSON rather
        // than from the built AvatarAsset; a missing key gives an empty string.
        val updatedAt = JSONObject(bodyText).optString("updatedAt", "")
        return CharacterMeta(
            fallbackId,
            asset.version,
            null,
            updatedAt,
            null,
            mapModels(asset.models),
            mapAnimations(asset),
            null,
            mapSettings(asset),
            asset.compatibilityFlagsList,
        )
    }

    /**
     * The guard clauses only test presence with has(), so a key holding a non-object value passes
     * them. The later optJSONObject calls then return null and that part of the builder stays
     * unset. Example: models {"gs":1,"shape":{}} passes, gs stays unset, and mapModels gives gs an
     * empty resource.
     */
    private fun parseAvatarAsset(bodyText: String): AvatarAsset {
        val root = JSONObject(bodyText)
        val models = root.optJSONObject("models")
            ?: throw IllegalArgumentException("Not an AvatarAsset: missing 'models'")
        if (!models.has("gs")) {
            throw IllegalArgumentException("Not an AvatarAsset: missing 'models.gs' (legacy or unsupported format)")
        }
        if (!models.has("shape")) {
            throw IllegalArgumentException("Invalid AvatarAsset: missing 'models.shape'")
        }
        val animations = root.optJSONObject("animations")
            ?: throw IllegalArgumentException("Invalid AvatarAsset: missing 'animations'")
        if (!animations.has("frameIdle")) {
            throw IllegalArgumentException("Invalid AvatarAsset: missing 'animations.frameIdle'")
        }
        if (!root.has("camera")) {
            throw IllegalArgumentException("Invalid AvatarAsset: missing 'camera'")
        }
        if (!root.has("transform")) {
            throw IllegalArgumentException("Invalid AvatarAsset: missing 'transform'")
        }

        val builder = AvatarAsset.newBuilder()
        // An empty or absent version leaves the builder's version unset instead of setting it to
        // an empty string.
        root.optString("version", "")
            .takeIf { it.isNotEmpty() }
            ?.let { builder.version = it }

        // Flags keep their array order; an absent array adds none.
        val flags = root.optJSONArray("compatibilityFlags")
        if (flags != null) {
            for (i in 0 until flags.length()) {
                builder.addCompatibilityFlags(flags.getString(i))
            }
        }

        // The guards above already required models and animations, so these lets skip only when
        // the value is not an object; frameFallback is the one nested animation entry with no
        // guard.
        root.optJSONObject("models")?.let { modelsJson ->
            val modelsBuilder = AvatarModels.newBuilder()
            modelsJson.optJSONObject("shape")?.let { shapeJson ->
                modelsBuilder.shape = resourceHolder(shapeJson)
            }
            modelsJson.optJSONObject("gs")?.let { gsJson ->
                modelsBuilder.gs = modelResourceHolder(gsJson)
            }
            builder.models = modelsBuilder.build()
        }

        root.optJSONObject("animations")?.let { animationsJson ->
            val animBuilder = AvatarAnimations.newBuilder()
            animationsJson.optJSONObject("frameIdle")?.let { frameIdleJson ->
                animBuilder.frameIdle = resourceHolder(frameIdleJson)
            }
            animationsJson.optJSONObject("frameFallback")?.let { frameFallbackJson ->
                animBuilder.frameFallback = resourceHolder(frameFallbackJson)
            }
            builder.animations = animBuilder.build()
        }

        // Any camera number that is missing or not numeric falls back to 0.0, and each value is
        // narrowed from double to float.
        root.optJSONObject("camera")?.let { cameraJson ->
            builder.camera = AvatarCamera.newBuilder()
                .setFovXRadians(cameraJson.optDouble("fovXRadians", 0.0).toFloat())
                .setFovYRadians(cameraJson.optDouble("fovYRadians", 0.0).toFloat())
                .setRotation(cameraJson.optDouble("rotation", 0.0).toFloat())
                .setTranslationX(cameraJson.optDouble("translationX", 0.0).toFloat())
                .setTranslationY(cameraJson.optDouble("translationY", 0.0).toFloat())
                .setTranslationZ(cameraJson.optDouble("translationZ", 0.0).toFloat())
                .build()
        }

        root.optJSONObject("transform")?.let { transformJson ->
            builder.transform = AvatarTransform.newBuilder()
                .setScale(transformJson.optDouble("scale", 1.0).toFloat())
                .setX(transformJson.optDouble("x", 0.0).toFloat())
                .setY(transformJson.optDouble("y", 0.0).toFloat())
                .build()
        }

        return builder.build()
    }

    /**
     * A holder object without a 'resource' key yields a holder whose resource field is left unset.
     */
    private fun resourceHolder(obj: JSONObject): ResourceHolder {
        val holder = ResourceHolder.newBuilder()
        obj.optJSONObject("resource")?.let { resourceJson ->
            holder.resource = resource(resourceJson)
        }
        return holder.build()
    }

    /**
     * Same as resourceHolder, plus the optional 'xrResource', which mapModels passes as the second
     * ModelResource argument for gs.
     */
    private fun modelResourceHolder(obj: JSONObject): ModelResourceHolder {
        val holder = ModelResourceHolder.newBuilder()
        obj.optJSONObject("resource")?.let { resourceJson ->
            holder.resource = resource(resourceJson)
        }
        obj.optJSONObject("xrResource")?.let { xrJson ->
            holder.xrResource = resource(xrJson)
        }
        return holder.build()
    }

    /**
     * Missing string fields become empty strings, so type, local and remote are never null here.
     */
    private fun resource(obj: JSONObject): Resource {
        return Resource.newBuilder()
            .setType(obj.optString("type", ""))
            .setLocal(obj.optString("local", ""))
            .setRemote(obj.optString("remote", ""))
            .build()
    }

     /**
      * An absent shape or gs becomes a ModelResource around an all-empty Resource instead of null;
      * the gs xr resource is passed only when present, otherwise null.
      */
     private fun mapModels(models: AvatarModels): CharacterMeta.Models {
        val emptyResource = CharacterMeta.Resource(type = "", local = "", remote = "")
         val shape =  if (models.hasShape()) {
             CharacterMeta.ModelResource(mapResource(models.shape.resource))
         } else CharacterMeta.ModelResource(emptyResource)

        val gs = if (models.hasGs()) {
            CharacterMeta.ModelResource(
                                        mapResource(models.gs.resource),
                                         if (models.gs.hasXrResource()) { mapResource(models.gs.xrResource)
                                                                                        } else null
            )
        } else CharacterMeta.ModelResource(emptyResource)

        return CharacterMeta.Models(
            shape,
            gs,
            null,
            null,
        )
    }

    /**
     * frameIdle falls back to an empty resource, while frameFallback falls back to null; the third
     * Animations argument is always null here.
     */
    private fun mapAnimations(asset: AvatarAsset): CharacterMeta.Animations {
        val animations = asset.animations
         val avatarIdle =   if (animations.hasFrameIdle()) {
                CharacterMeta.AnimationResource(mapResource(animations.frameIdle.resource))
             } else CharacterMeta.AnimationResource(CharacterMeta.Resource("", "", ""))

         val frameFallback = if (animations.hasFrameFallback()) {
            CharacterMeta.AnimationResource(mapResource(animations.frameFallback.resource))
        } else null

        return CharacterMeta.Animations(avatarIdle, frameFallback, null)
    }

    /**
     * Camera and transform become null when unset, unlike models and animations, which get empty
     * resources; because parseAvatarAsset requires both keys, null arises only when their values
     * are not objects.
     */
    private fun mapSettings(asset: AvatarAsset): CharacterMeta.CharacterSettings {
         val camera = if (asset.hasCamera()) {
            CameraSettings(
                rotation = asset.camera.rotation,
                fovXRadians = asset.camera.fovXRadians,
                fovYRadians = asset.camera.fovYRadians,
                 translationX = asset.camera.translationX,
                 translationY = asset.camera.translationY,
                 translationZ = asset.camera.translationZ
            )
        } else null
         val tform = if (asset.hasTransform()) {
             CharacterMeta.TransformSettings(x = asset.transform.x, y = asset.transform.y, scale = asset.transform.scale)
         } else null

        return CharacterMeta.CharacterSettings(
            camera = camera,
            transform = tform,
        )
    }

    /**
     * Copies the three strings one to one from the built Resource into the CharacterMeta form.
     */
    private fun mapResource(r: Resource) : CharacterMeta.Resource {
      return CharacterMeta.Resource(type = r.type, local = r.local, remote = r.remote)
    }

}
