package ai.vallavex.avatarkit.utils

/**
 * High-performance 3D Gaussian Splatting sorter.
 *
 * Sorts splats by view-space depth using a 3-pass 11-bit radix sort,
 * sorting back-to-front for correct alpha blending.
 *
 */
object SplatSorter {

    // Number of floats per splat (position is the first three)
    const val FLOATS_PER_SPLAT = 13

    // 11-bit radix, 2048 buckets per pass
    const val BUCKET_SIZE = 2048
    const val MASK = 2047 // (1 shl 11) - 1

    // Pre-allocated buffers (reused across frames)
    var keysArray: IntArray? = null
    var indices0: IntArray? = null
    var indices1: IntArray? = null
    var result: IntArray? = null
    var counts: IntArray? = null

    /**
     * Sort splat data by depth (back-to-front for alpha blending).
     *
     * @param splatData Flat FloatArray, [FLOATS_PER_SPLAT] floats per splat, starting with `[x, y, z]`
     * @param splatCount Number of splats
     * @param cameraPosition Camera position `[x, y, z]`
     * @param cameraForward Camera forward direction `[x, y, z]`
     * @return IntArray of sorted indices (reused buffer — do not mutate across calls)
     */
    fun sort(splatData: FloatArray, splatCount: Int, cameraPosition: FloatArray, cameraForward: FloatArray): IntArray {
        initBuffers(splatCount)

        // Local copies of the buffers
        val keys = keysArray!!
        val indices = indices0!!
        val tmp = indices1!!
        val res = result!!
        val cnt = counts!!

        val cfx = cameraForward[0]
        val cfy = cameraForward[1]
        val cfz = cameraForward[2]
        val cpx = cameraPosition[0]
        val cpy = cameraPosition[1]
        val cpz = cameraPosition[2]

        // Step 1: Compute depth keys and initialize indices
        // Per-splat stride is 13 floats — compute starting offset incrementally
        var splatBase = 0
        for (i in 0 until splatCount) {
            val dx = splatData[splatBase] - cpx
            val dy = splatData[splatBase + 1] - cpy
            val dz = splatData[splatBase + 2] - cpz
            splatBase += FLOATS_PER_SPLAT

            // This is the projection onto cameraForward, which is not normalized; a positive scale
            // changes every depth equally and leaves the order intact.
            val depth = dx * cfx + dy * cfy + dz * cfz

            // Sign-flip trick: positive floats get sign bit flipped, negatives get all bits flipped.
            // This makes unsigned int comparison match float comparison.
            val bits = depth.toRawBits()
            // Example: 1.0f (0x3F800000) becomes 0xBF800000, and -1.0f (0xBF800000) becomes
            // 0x407FFFFF, which is smaller as unsigned.
            keys[i] = if (bits < 0) bits.inv() else bits xor 0x80000000.toInt()

            indices[i] = i
        }

        // Step 2: 3-pass 11-bit radix sort
        // Pass 0: 11 bits at offset 0
        radixPass(keys, indices, tmp, cnt, 0, splatCount)
        // Pass 1: 11 bits at offset 11
        radixPass(keys, tmp, indices, cnt, 11, splatCount)
        // Pass 2: 10 bits at offset 22
        radixPass(keys, indices, tmp, cnt, 22, splatCount)
        // Sorted (ascending key) indices are now in tmp

        // Step 3: Reverse for back-to-front (keys descending = depth descending = furthest first)
        for (i in 0 until splatCount) {
            // Reversing also reverses ties, so splats of equal depth come out in descending index
            // order.
            res[i] = tmp[splatCount - 1 - i]
        }

        // Buffers only grow, so this shared array can be longer than splatCount; only the first
        // splatCount entries are valid.
        return res
    }

    /**
     * Single radix pass: count sort by 11-bit digit.
     */
    private fun radixPass(
        keys: IntArray,
        indicesIn: IntArray,
        indicesOut: IntArray,
        counts: IntArray,
        shift: Int,
        count: Int
    ) {
        // Count occurrences
        counts.fill(0)
        for (i in 0 until count) {
            val idx = indicesIn[i]
            // ushr keeps the sign bit from spreading into the digit; at shift 22 only bits 22–31
            // remain, so the digit stays below 1024.
            val key = (keys[idx] ushr shift) and MASK
            counts[key]++
        }

        // Prefix sum
        var sum = 0
        for (i in 0 until BUCKET_SIZE) {
            val c = counts[i]
            counts[i] = sum
            sum += c
        }

        // Scatter
        for (i in 0 until count) {
            val idx = indicesIn[i]
            val key = (keys[idx] ushr shift) and MASK
            // The post-increment keeps equal digits in input order, and that stability lets each
            // pass keep the order set by the earlier ones.
            indicesOut[counts[key]++] = idx
        }
    }

    /**
     * Lazily allocate and grow buffers to support the given splat count.
     */
    private fun initBuffers(count: Int) {
        // Arrays are replaced, never shrunk, when a larger count arrives; their old contents are
        // discarded.
        if (keysArray == null || keysArray!!.size < count) {
            keysArray = IntArray(count)
        }
        if (indices0 == null || indices0!!.size < count) {
            indices0 = IntArray(count)
        }
        if (indices1 == null || indices1!!.size < count) {
            indices1 = IntArray(count)
        }
        if (result == null || result!!.size < count) {
            result = IntArray(count)
        }
        if (counts == null) {
            counts = IntArray(BUCKET_SIZE)
        }
    }
}
