/*
 * Orders splats from farthest to nearest along the camera's forward direction. sort turns each
 * depth into an int whose unsigned order matches the float order. It then runs three stable 11-bit
 * counting passes that alternate between two index buffers, and reverses the result. The buffers
 * live in the object and are reused across calls, so calls must not overlap, and each call
 * overwrites the returned array.
 */
package ai.vallavex.avatarkit.utils

/**
 * Gaussian Splat depth sorter.
 * - Depth keys are float32 bits mapped to sortable ints, sorted with 3×11-bit radix passes.
 * - Returns indices in back-to-front order.
 */
object SplatSorter {
    /**
     * Stride of one splat; only its first three floats, the position, are read.
     */
    const val FLOATS_PER_SPLAT = 13
    const val BUCKET_SIZE = 2048
    const val MASK = BUCKET_SIZE - 1

    var keysArray: IntArray? = null
    var indices0: IntArray? = null
    var indices1: IntArray? = null
    var result: IntArray? = null
    var counts: IntArray? = null

    fun sort(
        splatData: FloatArray,
        splatCount: Int,
        cameraPosition: FloatArray,
        cameraForward: FloatArray
    ): IntArray {
        initBuffers(splatCount)
        val keys = keysArray!!
        val inBuffer = indices0!!
        val outBuffer = indices1!!
        val output = result!!
        val keyCounts = counts!!

        val cx = cameraPosition[0]
        val cy = cameraPosition[1]
        val cz = cameraPosition[2]
        val fx = cameraForward[0]
        val fy = cameraForward[1]
        val fz = cameraForward[2]

        var p = 0
        for (i in 0 until splatCount) {
            val x = splatData[p]
            val y = splatData[p + 1]
            val z = splatData[p + 2]
            p += FLOATS_PER_SPLAT

            // Any positive length of cameraForward scales every depth alike, so the order is
            // unchanged.
            val depth = (x - cx) * fx + (y - cy) * fy + (z - cz) * fz
            val dBits = depth.toRawBits()
            // Negative floats get all bits flipped and others only the sign bit: 1.0f (0x3F800000)
            // becomes 0xBF800000 and -1.0f (0xBF800000) becomes 0x407FFFFF, so -1 sorts lower as
            // unsigned.
            val mask = (dBits shr 31) or 0x80000000.toInt()
            keys[i] = dBits xor mask
            inBuffer[i] = i
        }

        // Shifts 0, 11 and 22 cover all 32 bits, and the buffers swap each pass, leaving the final
        // order in outBuffer.
        radixPass(keys, inBuffer, outBuffer, keyCounts, 0, splatCount)
        radixPass(keys, outBuffer, inBuffer, keyCounts, 11, splatCount)
        radixPass(keys, inBuffer, outBuffer, keyCounts, 22, splatCount)

        // Sorted ascending by depth; reverse to get back-to-front draw order.
        for (i in 0 until splatCount) {
            output[i] = outBuffer[splatCount - 1 - i]
        }
        // output may be longer than splatCount after a bigger earlier call; only the first
        // splatCount entries belong to this sort.
        return output
    }

    private fun radixPass(
        keys: IntArray,
        indicesIn: IntArray,
        indicesOut: IntArray,
        counts: IntArray,
        shift: Int,
        count: Int
    ) {
        counts.fill(0)

        for (i in 0 until count) {
            val idx = indicesIn[i]
            val key = (keys[idx] ushr shift) and MASK
            counts[key]++
        }

        var sum = 0
        // Turns counts into start offsets: counts 2, 0, 1 become 0, 2, 2.
        for (i in 0 until BUCKET_SIZE) {
            val c = counts[i]
            counts[i] = sum
            sum += c
        }

        for (i in 0 until count) {
            val idx = indicesIn[i]
            val key = (keys[idx] ushr shift) and MASK
            val outIdx = counts[key]
            // Advancing the offset after each placement keeps input order within a bucket, making
            // the pass stable.
            counts[key] = outIdx + 1
            indicesOut[outIdx] = idx
        }
    }

    private fun initBuffers(splatCount: Int) {
        if (keysArray == null || keysArray!!.size < splatCount) {
            keysArray = IntArray(splatCount)
        }
        if (indices0 == null || indices0!!.size < splatCount) {
            indices0 = IntArray(splatCount)
        }
        if (indices1 == null || indices1!!.size < splatCount) {
            indices1 = IntArray(splatCount)
        }
        if (result == null || result!!.size < splatCount) {
            result = IntArray(splatCount)
        }
        if (counts == null) {
            counts = IntArray(BUCKET_SIZE)
        }
    }
}
