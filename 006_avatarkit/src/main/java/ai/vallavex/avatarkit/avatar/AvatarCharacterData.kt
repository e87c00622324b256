package ai.vallavex.avatarkit.avatar

/**
 * Character data structure
 * 
 * Required data for avatar rendering:
 * - shapeData: shape binary (required)
 * - gsPointsData: Gaussian points binary (required)
 */
data class AvatarCharacterData(
    val shapeData: ByteArray,           // Shape data (binary)
    val gsPointsData: ByteArray,        // Gaussian points data (binary)
    val compatibilityFlags: List<String> = emptyList()
) {
    /**
     * The data-class default would compare the ByteArrays by reference; contentEquals compares
     * their bytes.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AvatarCharacterData

        if (!shapeData.contentEquals(other.shapeData)) return false
        if (!gsPointsData.contentEquals(other.gsPointsData)) return false
        if (compatibilityFlags != other.compatibilityFlags) return false

        return true
    }

    /**
     * Matches equals by hashing array contents. Mutating an array after use as a hash key changes
     * its hash.
     */
    override fun hashCode(): Int {
        var result = shapeData.contentHashCode()
        result = 31 * result + gsPointsData.contentHashCode()
        result = 31 * result + compatibilityFlags.hashCode()
        return result
    }
}
