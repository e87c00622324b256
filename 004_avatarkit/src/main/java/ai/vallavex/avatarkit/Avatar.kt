package ai.vallavex.avatarkit

import ai.vallavex.avatarkit.assets.CharacterMeta
import ai.vallavex.avatarkit.avatar.AnimationFrame
import ai.vallavex.avatarkit.avatar.AvatarCharacterData
import ai.vallavex.avatarkit.avatar.AvatarCore
import ai.vallavex.avatarkit.player.AvatarAnimation

/**
 * Represents a digital avatar instance.
 *
 * This class contains the avatar's data and metadata required for rendering,
 * but does not perform any rendering or playback operations itself.
 */
class Avatar(
  val id: String,
  val isFromCache: Boolean,
  _meta: CharacterMeta,
  internal val characterData: AvatarCharacterData,
  internal val idleAnimationData: ByteArray,
  internal val animationDataMap: Map<AnimationType, ByteArray> = emptyMap()
) {
  private var _meta: CharacterMeta = _meta
  val meta: CharacterMeta
    get() = _meta
  /**
   * Indicates whether this avatar instance has been released.
   */
  var released: Boolean = false
    private set

  /**
   * Updates avatar meta
   * @param newMeta New CharacterMeta data to update with
   */
  internal fun updateMeta(newMeta: CharacterMeta) {
    // Later reads of meta return newMeta; earlier readers keep whatever reference they already
    // took.
    _meta = newMeta
    SPLogger.i(TAG, "Avatar $id meta updated")
  }

  /**
   * Creates an idle animation from an AvatarCore instance.
   * @param core AvatarCore instance to use for animation frames
   * @param animationHandler Native handle for the idle animation
   * @return Configured AvatarAnimation instance
   */
  internal fun createIdleAnimation(core: AvatarCore, animationHandler: Long): AvatarAnimation {
    // "Idle" is used only to label warning logs.
    return AvatarCoreBackedAnimation(core, animationHandler, "Idle")
  }

  /**
   * Avatar animation implementation that retrieves frames from AvatarCore.
   * @param core AvatarCore instance to use for animation frames
   * @param animationHandler Native handle for the animation
   * @param name Name of the animation for logging
   */
  class AvatarCoreBackedAnimation(
    private val core: AvatarCore,
    private val animationHandler: Long,
    private val name: String
  ) : AvatarAnimation() {

    /**
     * Read once at construction, so later changes to the core's frame count are not seen.
     */
    private val _frameCount: Int = core.getAnimationFrameCount(animationHandler)
    private var lastFrame: AnimationFrame? = null
    override fun getFrameCount(): Int = _frameCount

    /**
     * On a failed fetch, the most recent successful frame is returned instead. If no fetch has
     * succeeded yet, the fallback throws NullPointerException.
     */
    override fun getFrameAt(index: Int): AnimationFrame {
      val frameParams = core.getFrameFromAnimation(animationHandler, index)
      val frame = frameParams?.let { AnimationFrame.fromAvatarFrameParams(it) }
      if (frame != null) {
        lastFrame = frame
      } else {
        SPLogger.w(TAG, "Failed to get frame $index from animation $name")
      }
      // Fall back to the last successfully fetched frame
      return frame ?: lastFrame!!
    }
  }

  companion object {
    private const val TAG = "Avatar"
  }
}
