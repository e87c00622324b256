package ai.vallavex.avatarkit

/**
 * Holds the current connection id; empty until set.
 */
internal object ConnectionId {
    /**
     * Volatile makes a set on one thread visible to get on others, and this is the only
     * synchronization.
     */
    @Volatile
    private var cached: String = ""

    fun get(): String = cached

    fun set(id: String) {
        cached = id
    }
}
