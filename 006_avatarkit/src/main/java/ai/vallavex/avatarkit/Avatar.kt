package ai.vallavex.avatarkit

import ai.vallavex.avatarkit.assets.CharacterMeta
import ai.vallavex.avatarkit.avatar.AnimationFrame
import ai.vallavex.avatarkit.avatar.AvatarCharacterData
import ai.vallavex.avatarkit.avatar.AvatarCore
import ai.vallavex.avatarkit.player.AvatarAnimation

/**
 * An Avatar instance, representing a loaded avatar character.
 */
class Avatar internal constructor(
    val id: String,
    val isFromCache: Boolean,
    private var _meta: CharacterMeta,
    // Framework internal
    internal val characterData: AvatarCharacterData,
    internal val idleAnimationData: ByteArray,
    internal val animationDataMap: Map<AnimationType, ByteArray> = emptyMap()
) {
    /** Avatar character metadata. */
    val meta: CharacterMeta get() = _meta
    var released: Boolean = false
        private set

    /**
     * Only the metadata is replaced; id, character data and animation bytes stay fixed.
     */
    internal fun updateMeta(newMeta: CharacterMeta) {
        _meta = newMeta
        SPLogger.i(TAG, "Avatar $id meta updated")
    }

    /**
     * Create an idle animation player for the avatar's default idle animation.
     *
     * @param core The AvatarCore instance.
     * @param animationHandler The handle of the animation inside [core].
     * @return An animation backed by the AvatarCore.
     */
    internal fun createIdleAnimation(core: AvatarCore, animationHandler: Long): AvatarAnimation {
        // The name is used only in the warning logged when a frame read fails.
        return AvatarCoreBackedAnimation(core, animationHandler, "Idle")
    }
    
    /**
     * An animation wrapper that delegates to an AvatarCore-managed animation.
     */
    internal class AvatarCoreBackedAnimation(
        private val core: AvatarCore,
        private val animationHandler: Long,
        private val name: String
    ) : AvatarAnimation() {
        /**
         * Holds the last frame read successfully, used as the fallback when a later read fails.
         */
        private var lastFrame: AnimationFrame? = null
        
        private val _frameCount: Int
        
        /**
         * Read once here, so frameCount never reflects later changes inside core.
         */
        init {
            // Cache frame count at init.
            _frameCount = core.getAnimationFrameCount(animationHandler)
        }
        
        /**
         * A failed read returns the previous good frame. If no frame has ever been read, the !!
         * throws NullPointerException.
         */
        override fun getFrameAt(index: Int): AnimationFrame {
            val params = core.getFrameFromAnimation(animationHandler, index)
            val frame = params?.let { AnimationFrame.fromAvatarFrameParams(it) }
            
            if (frame != null) {
                lastFrame = frame
            } else {
                SPLogger.w(TAG, "Failed to get frame $index from animation $name")
            }
            
            // Return last successful or throw if never had one
            return frame ?: lastFrame!!
        }
        
        override val frameCount: Int get() = _frameCount
    }

    companion object {
        private const val TAG = "Avatar"
    }
}
