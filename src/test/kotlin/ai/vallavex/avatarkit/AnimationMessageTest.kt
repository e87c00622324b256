/*
 * Checks AvatarSDK's static animation helpers on protobuf Message bytes built inside the test:
 * keyframeCount, decodeAnimationFrames and sliceRawAnimationMessage. A helper builds each message
 * with a known keyframe pattern, so decoded values can be compared with the index that produced
 * them. The last test feeds in malformed bytes, a message of another type and one for a different
 * avatar to check the error paths.
 */
package ai.vallavex.avatarkit

import ai.vallavex.avatarkit.avatar.AnimationFrame
import ai.vallavex.avatarkit.model.driveningress.v2.Flame
import ai.vallavex.avatarkit.model.driveningress.v2.FlameAnimation
import ai.vallavex.avatarkit.model.driveningress.v2.Message
import ai.vallavex.avatarkit.model.driveningress.v2.MessageType
import ai.vallavex.avatarkit.model.driveningress.v2.ServerResponseAnimation
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Raw animation messages through AvatarSDK's public calls. */
@RunWith(RobolectricTestRunner::class)
class AnimationMessageTest {
    /**
     * Keyframe i has all 100 expression values equal to i and jaw pose (i * 0.1, 0, 0), so frame 4
     * decodes to jaw 0.4. The request id is fixed at r1, and end defaults to true.
     */
    private fun message(frames: Int, end: Boolean = true, avatarId: String = "demo-avatar"): ByteArray {
        val animation = FlameAnimation.newBuilder()
        repeat(frames) { i ->
            animation.addKeyframes(Flame.newBuilder().addAllExpression(List(100) { i.toFloat() }).addAllJawPose(listOf(i * 0.1f, 0f, 0f)))
        }
        return Message.newBuilder()
            .setType(MessageType.MESSAGE_SERVER_RESPONSE_ANIMATION)
            .setServerResponseAnimation(
                ServerResponseAnimation.newBuilder().setReqId("r1").setAvatarId(avatarId).setEnd(end).setAnimation(animation)
            )
            .build().toByteArray()
    }

    @Test
    fun keyframesSurviveRoundTripAndDecode() {
        val raw = message(5)
        assertEquals(5, AvatarSDK.keyframeCount(raw))
        val frames = AvatarSDK.decodeAnimationFrames(raw, AnimationFrame(), "demo-avatar")
        assertEquals(5, frames.size)
        assertEquals(3f, frames[3].exprParams[0])
        assertArrayEquals(floatArrayOf(0.4f, 0f, 0f), frames[4].jawPose, 1e-6f)
    }

    @Test
    fun slicingKeepsEndFlagOnlyOnLastSlice() {
        val raw = message(10)
        // Slicing 0 until 4 of 10 keyframes gives 4 keyframes and clears end, since more follow.
        // Slicing 4 to 99 is clamped to the 6 that remain and keeps end and the request id.
        val first = Message.parseFrom(AvatarSDK.sliceRawAnimationMessage(raw, 0, 4))
        assertEquals(4, first.serverResponseAnimation.animation.keyframesCount)
        assertFalse(first.serverResponseAnimation.end)
        val last = Message.parseFrom(AvatarSDK.sliceRawAnimationMessage(raw, 4, 99))
        assertEquals(6, last.serverResponseAnimation.animation.keyframesCount)
        assertTrue(last.serverResponseAnimation.end)
        assertEquals("r1", last.serverResponseAnimation.reqId)
    }

    @Test
    fun badRangeAndBadBytesGiveDocumentedResults() {
        val raw = message(10)
        // An empty range (3, 3) and unparseable bytes both give null rather than throwing.
        // keyframeCount reports 0 for bytes it cannot parse.
        assertNull(AvatarSDK.sliceRawAnimationMessage(raw, 3, 3))
        assertNull(AvatarSDK.sliceRawAnimationMessage(byteArrayOf(1, 2, 3), 0, 1))
        assertEquals(0, AvatarSDK.keyframeCount(byteArrayOf(1, 2, 3)))
        val noAnimation = Message.newBuilder().setType(MessageType.MESSAGE_CLIENT_AUDIO_INPUT).build().toByteArray()
        for (bad in listOf(byteArrayOf(1, 2, 3), noAnimation)) {
            try {
                // Unparseable bytes and a valid message that carries no animation must both raise
                // AvatarKitException with InvalidAnimationData.
                AvatarSDK.decodeAnimationFrames(bad, AnimationFrame())
                fail("expected InvalidAnimationData")
            } catch (e: AvatarKitException) {
                assertEquals(AvatarError.InvalidAnimationData, e.error)
            }
        }
        try {
            AvatarSDK.decodeAnimationFrames(message(2, avatarId = "other"), AnimationFrame(), "demo-avatar")
            fail("expected InvalidAnimationData for another avatar")
        } catch (e: AvatarKitException) {
            assertEquals(AvatarError.InvalidAnimationData, e.error)
        }
    }
}
