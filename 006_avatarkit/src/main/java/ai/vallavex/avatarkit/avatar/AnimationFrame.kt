/*
 * Holds one avatar pose as fixed-size float arrays and blends between two poses. Frames are built
 * from AvatarFrameParams through fromAvatarFrameParams, which copies every array, and turned back
 * through toAvatarFrameParams. lerp blends all pose groups with one clamped factor. bezierLerp
 * gives each group its own eased factor from a time-scaled cubic Bezier curve. Both keep the start
 * frame's shape parameters and switch hasEyelid at the halfway point.
 */
package ai.vallavex.avatarkit.avatar

import kotlin.math.abs

/**
 * The default sizes fix the expected array lengths; hasEyelid defaults from the eyelid array, so
 * passing an empty eyelid array makes it false unless it is given explicitly.
 */
data class AnimationFrame(
    val shapeParams: FloatArray = FloatArray(300),
    val exprParams: FloatArray = FloatArray(100),
    val rotation: FloatArray = FloatArray(3),
    val translation: FloatArray = FloatArray(3),
    val neckPose: FloatArray = FloatArray(3),
    val jawPose: FloatArray = FloatArray(3),
    val eyesPose: FloatArray = FloatArray(6),
    val eyelid: FloatArray = FloatArray(2),
    val hasEyelid: Boolean = eyelid.isNotEmpty(),
) {
    /**
     * Hands over this frame's own arrays without copying them here, unlike fromAvatarFrameParams,
     * so later writes to them can be seen on both sides.
     */
    fun toAvatarFrameParams(): AvatarFrameParams =
        AvatarFrameParams(
            shapeParams = shapeParams,
            exprParams = exprParams,
            rotation = rotation,
            translation = translation,
            neckPose = neckPose,
            jawPose = jawPose,
            eyesPose = eyesPose,
            eyelid = eyelid,
            hasEyelid = hasEyelid,
        )

    /**
     * Clones every array, so the result shares no array with this frame and can be changed
     * independently.
     */
    fun copy(): AnimationFrame =
        AnimationFrame(
            shapeParams = shapeParams.copyOf(),
            exprParams = exprParams.copyOf(),
            rotation = rotation.copyOf(),
            translation = translation.copyOf(),
            neckPose = neckPose.copyOf(),
            jawPose = jawPose.copyOf(),
            eyesPose = eyesPose.copyOf(),
            eyelid = eyelid.copyOf(),
            hasEyelid = hasEyelid,
        )

    // Arrays are compared, hashed and printed by content.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes rather than using an is-check means a subclass instance never
        // equals an AnimationFrame.
        if (javaClass != other?.javaClass) return false
        other as AnimationFrame
        if (!shapeParams.contentEquals(other.shapeParams)) return false
        if (!exprParams.contentEquals(other.exprParams)) return false
        if (!rotation.contentEquals(other.rotation)) return false
        if (!translation.contentEquals(other.translation)) return false
        if (!neckPose.contentEquals(other.neckPose)) return false
        if (!jawPose.contentEquals(other.jawPose)) return false
        if (!eyesPose.contentEquals(other.eyesPose)) return false
        if (!eyelid.contentEquals(other.eyelid)) return false
        if (hasEyelid != other.hasEyelid) return false
        return true
    }

    /**
     * Built from the same content hashes that equals compares, so frames that are equal always
     * hash alike.
     */
    override fun hashCode(): Int {
        var result = shapeParams.contentHashCode()
        result = 31 * result + exprParams.contentHashCode()
        result = 31 * result + rotation.contentHashCode()
        result = 31 * result + translation.contentHashCode()
        result = 31 * result + neckPose.contentHashCode()
        result = 31 * result + jawPose.contentHashCode()
        result = 31 * result + eyesPose.contentHashCode()
        result = 31 * result + eyelid.contentHashCode()
        result = 31 * result + hasEyelid.hashCode()
        return result
    }

    override fun toString(): String =
        "AnimationFrame(shapeParams=${shapeParams.contentToString()}, exprParams=${exprParams.contentToString()}, " +
            "rotation=${rotation.contentToString()}, translation=${translation.contentToString()}, " +
            "neckPose=${neckPose.contentToString()}, jawPose=${jawPose.contentToString()}, " +
            "eyesPose=${eyesPose.contentToString()}, eyelid=${eyelid.contentToString()}, hasEyelid=$hasEyelid)"

    companion object {
        fun fromAvatarFrameParams(params: AvatarFrameParams): AnimationFrame =
            AnimationFrame(
                shapeParams = params.shapeParams.copyOf(),
                exprParams = params.exprParams.copyOf(),
                rotation = params.rotation.copyOf(),
                translation = params.translation.copyOf(),
                neckPose = params.neckPose.copyOf(),
                jawPose = params.jawPose.copyOf(),
                eyesPose = params.eyesPose.copyOf(),
                eyelid = params.eyelid.copyOf(),
                hasEyelid = params.hasEyelid,
            )

        fun lerp(
            from: AnimationFrame,
            to: AnimationFrame,
            progress: Float,
        ): AnimationFrame {
            // Clamping stops extrapolation: progress 1.4 becomes 1, so every blended array equals
            // the target's values.
            val t = progress.coerceIn(0f, 1f)
            // Shape parameters are never blended; the start frame's array instance is reused as it
            // is.
            return AnimationFrame(
                shapeParams = from.shapeParams,
                exprParams = lerpFloatArray(from.exprParams, to.exprParams, t),
                rotation = lerpFloatArray(from.rotation, to.rotation, t),
                translation = lerpFloatArray(from.translation, to.translation, t),
                neckPose = lerpFloatArray(from.neckPose, to.neckPose, t),
                jawPose = lerpFloatArray(from.jawPose, to.jawPose, t),
                eyesPose = lerpFloatArray(from.eyesPose, to.eyesPose, t),
                eyelid = lerpFloatArray(from.eyelid, to.eyelid, t),
                hasEyelid = if (t < 0.5f) from.hasEyelid else to.hasEyelid,
            )
        }

        fun bezierLerp(
            from: AnimationFrame,
            to: AnimationFrame,
            progress: Float,
        ): AnimationFrame {
            // Scaling makes groups finish early: jaw reaches 1 at progress 0.4 (0.4 × 2.5),
            // expression at 0.625, eye at about 0.769, and neck and global only at 1.
            val tExpression = bezierT(progress, "expression")
            val tJaw = bezierT(progress, "jaw")
            val tEye = bezierT(progress, "eye")
            val tNeck = bezierT(progress, "neck")
            val tGlobal = bezierT(progress, "global")
            // This unscaled factor only decides the hasEyelid switch, so the flag changes at
            // progress 0.5 whatever the eased groups are doing.
            val t = progress.coerceIn(0f, 1f)
            return AnimationFrame(
                shapeParams = from.shapeParams,
                exprParams = lerpFloatArray(from.exprParams, to.exprParams, tExpression),
                rotation = lerpFloatArray(from.rotation, to.rotation, tGlobal),
                translation = lerpFloatArray(from.translation, to.translation, tGlobal),
                neckPose = lerpFloatArray(from.neckPose, to.neckPose, tNeck),
                jawPose = lerpFloatArray(from.jawPose, to.jawPose, tJaw),
                eyesPose = lerpFloatArray(from.eyesPose, to.eyesPose, tEye),
                eyelid = lerpFloatArray(from.eyelid, to.eyelid, tEye),
                hasEyelid = if (t < 0.5f) from.hasEyelid else to.hasEyelid,
            )
        }

        private fun lerpFloatArray(
            from: FloatArray,
            to: FloatArray,
            t: Float,
        ): FloatArray {
            // Mismatched lengths, such as an empty eyelid array against a two-value one, throw
            // IllegalArgumentException instead of blending.
            require(from.size == to.size) { "Arrays must have the same size" }
            val result = FloatArray(from.size)
            for (i in result.indices) {
                // Per-element linear blend; from 2, to 6 at t 0.25 gives 2 + 4 × 0.25 = 3.
                result[i] = from[i] + (to[i] - from[i]) * t
            }
            return result
        }

        private fun bezierT(
            progress: Float,
            key: String,
        ): Float {
            // An unknown key falls back to scale 1 and the global curve.
            val timeScale = TIME_SCALE[key] ?: 1f
            val curve = BEZIER_CURVES[key] ?: BEZIER_CURVES["global"]!!
            // Clamping after scaling keeps the curve input in [0, 1], so a group holds at its end
            // value once its scaled time passes 1.
            return curve((progress * timeScale).coerceIn(0f, 1f))
        }

        /**
         * Control points are (x1, y1, x2, y2), with the curve's ends fixed at (0, 0) and (1, 1);
         * the global values match the standard CSS ease-in-out.
         */
        private val BEZIER_CURVES =
            mapOf(
                "jaw" to CubicBezierEasing(0.20f, 0.80f, 0.30f, 1.00f),
                "expression" to CubicBezierEasing(0.40f, 0.00f, 0.20f, 1.00f),
                "eye" to CubicBezierEasing(0.30f, 0.00f, 0.10f, 1.00f),
                "neck" to CubicBezierEasing(0.10f, 0.20f, 0.20f, 1.00f),
                "global" to CubicBezierEasing(0.42f, 0.00f, 0.58f, 1.00f),
            )

        /**
         * Multipliers on progress; a larger value makes that group finish sooner.
         */
        private val TIME_SCALE =
            mapOf(
                "jaw" to 2.5f,
                "expression" to 1.6f,
                "eye" to 1.3f,
                "neck" to 1.0f,
                "global" to 1.0f,
            )

        /**
         * Implements a function type, so an instance is called directly as curve(x).
         */
        private class CubicBezierEasing(
            x1: Float,
            y1: Float,
            x2: Float,
            y2: Float,
        ) : (Float) -> Float {
            // Polynomial coefficients of x(t) = ax·t³ + bx·t² + cx·t; for the global curve cx =
            // 1.26, bx = −0.78 and ax = 0.52, which sum to 1 so that x(1) = 1.
            private val cx = 3.0f * x1
            private val bx = 3.0f * (x2 - x1) - cx
            private val ax = 1.0f - cx - bx

            private val cy = 3.0f * y1
            private val by = 3.0f * (y2 - y1) - cy
            private val ay = 1.0f - cy - by

            private fun sampleCurveX(t: Float): Float = ((ax * t + bx) * t + cx) * t

            // Evaluated in Horner form with the y coefficients.
            private fun sampleCurveY(t: Float): Float = ((ay * t + by) * t + cy) * t

            // dx/dt, used as the Newton step's slope.
            private fun sampleCurveDerivativeX(t: Float): Float = (3.0f * ax * t + 2.0f * bx) * t + cx

            // Newton-Raphson search for the curve parameter whose x equals the input.
            private fun solveCurveX(x: Float): Float {
                // Starts from t = x, and takes at most 8 steps, stopping early once x is within
                // 1e-6. A near-zero slope returns the current guess rather than dividing by it,
                // and after 8 steps the last estimate is returned unchecked.
                var t = x
                for (i in 0 until 8) {
                    val error = sampleCurveX(t) - x
                    if (abs(error) < 1e-6f) return t
                    val d = sampleCurveDerivativeX(t)
                    if (abs(d) < 1e-6f) return t
                    t -= error / d
                }
                return t
            }

            override fun invoke(x: Float): Float {
                // The ends are returned exactly without solving, so the eased value is exactly 0
                // at the start and exactly 1 at the end.
                if (x <= 0.0f) return 0.0f
                if (x >= 1.0f) return 1.0f
                return sampleCurveY(solveCurveX(x))
            }
        }
    }
}
