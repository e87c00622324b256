/*
 * Packs one avatar frame's parameters into a flat 421-float layout and reads them back.
 * toFloatArray allocates a buffer and hands it to writeInto, while fromFloatArray reads the same
 * offsets into fresh arrays. Both walk the fields in one fixed order: shape, expression, rotation,
 * translation, neck, jaw, eyes, eyelid, then a flag. Any change to a field's size or order must be
 * made in both writeInto and fromFloatArray, or round trips will misalign. equals and hashCode are
 * overridden so that instances are compared by array contents.
 */
package ai.vallavex.avatarkit.avatar

/**
 * Frame parameters for avatar inference
 */
data class AvatarFrameParams(
    val shapeParams: FloatArray = FloatArray(300),
    val exprParams: FloatArray = FloatArray(100),
    val rotation: FloatArray = FloatArray(3),
    val translation: FloatArray = FloatArray(3),
    val neckPose: FloatArray = FloatArray(3),
    val jawPose: FloatArray = FloatArray(3),
    val eyesPose: FloatArray = FloatArray(6),
    val eyelid: FloatArray = FloatArray(2),
    val hasEyelid: Boolean = false
) {
    /**
     * Convert to FloatArray
     */
    fun toFloatArray(): FloatArray {
        // 300 + 100 + 3 * 4 + 6 + 2 + 1 gives 421 slots. Shape fills indices 0 to 299, expression
        // 300 to 399, rotation starts at 400, eyes at 412, eyelid at 418, and the flag sits at
        // index 420.
        val result = FloatArray(300 + 100 + 3 * 4 + 6 + 2 + 1) // 421 elements total
        writeInto(result)
        return result
    }

    /**
     * Write frame params directly into a destination buffer.
     */
    fun writeInto(result: FloatArray) {
        // Copies a fixed count from each field whatever that field's actual size is. A field
        // shorter than its default size makes arraycopy throw, and elements beyond the default
        // size are ignored. The destination must hold at least 421 elements, and filling starts at
        // index 0.
        var offset = 0

        System.arraycopy(shapeParams, 0, result, offset, 300)
        offset += 300

        System.arraycopy(exprParams, 0, result, offset, 100)
        offset += 100

        System.arraycopy(rotation, 0, result, offset, 3)
        offset += 3

        System.arraycopy(translation, 0, result, offset, 3)
        offset += 3

        System.arraycopy(neckPose, 0, result, offset, 3)
        offset += 3

        System.arraycopy(jawPose, 0, result, offset, 3)
        offset += 3

        System.arraycopy(eyesPose, 0, result, offset, 6)
        offset += 6

        System.arraycopy(eyelid, 0, result, offset, 2)
        offset += 2

        // The flag is stored as 1.0 or 0.0 in the final slot, index 420.
        result[offset] = if (hasEyelid) 1.0f else 0.0f
    }

    companion object {
        /**
         * Create from FloatArray
         */
        fun fromFloatArray(array: FloatArray): AvatarFrameParams {
            // The input must hold at least 421 elements or arraycopy throws. Each field is copied
            // into a new array, so later writes to the input do not reach the returned object.
            var offset = 0

            val shapeParams = FloatArray(300)
            System.arraycopy(array, offset, shapeParams, 0, 300)
            offset += 300

            val exprParams = FloatArray(100)
            System.arraycopy(array, offset, exprParams, 0, 100)
            offset += 100

            val rotation = FloatArray(3)
            System.arraycopy(array, offset, rotation, 0, 3)
            offset += 3

            val translation = FloatArray(3)
            System.arraycopy(array, offset, translation, 0, 3)
            offset += 3

            val neckPose = FloatArray(3)
            System.arraycopy(array, offset, neckPose, 0, 3)
            offset += 3

            val jawPose = FloatArray(3)
            System.arraycopy(array, offset, jawPose, 0, 3)
            offset += 3

            val eyesPose = FloatArray(6)
            System.arraycopy(array, offset, eyesPose, 0, 6)
            offset += 6

            val eyelid = FloatArray(2)
            System.arraycopy(array, offset, eyelid, 0, 2)
            offset += 2

            // Any value above 0.5 counts as true. The 1.0 written by writeInto therefore reads
            // back as true, and 0.0 reads back as false.
            val hasEyelid = array[offset] > 0.5f

            return AvatarFrameParams(
                shapeParams = shapeParams,
                exprParams = exprParams,
                rotation = rotation,
                translation = translation,
                neckPose = neckPose,
                jawPose = jawPose,
                eyesPose = eyesPose,
                eyelid = eyelid,
                hasEyelid = hasEyelid
            )
        }
    }

    /**
     * A data class would compare its array properties by reference, so this override compares each
     * array element by element instead.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AvatarFrameParams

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
     * Combines the same fields that equals checks, using content hashes for the arrays, so
     * instances with equal contents produce equal hashes.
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
}
