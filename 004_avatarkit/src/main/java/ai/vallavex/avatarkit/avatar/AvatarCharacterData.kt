/*
 * Holds two raw byte buffers and makes equality and hashing depend on their contents, not array
 * identity.
 */
package ai.vallavex.avatarkit.avatar

data class AvatarCharacterData(
    val shapeData: ByteArray,
    val gsPointsData: ByteArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as AvatarCharacterData

        if (!shapeData.contentEquals(other.shapeData)) return false
        if (!gsPointsData.contentEquals(other.gsPointsData)) return false

        return true
    }

    /**
     * Mixes both content hashes with 31, so equal contents always hash equally.
     */
    override fun hashCode(): Int {
        var result = shapeData.contentHashCode()
        result = 31 * result + gsPointsData.contentHashCode()
        return result
    }
}
