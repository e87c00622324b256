package ai.vallavex.avatarkit

import java.security.SecureRandom

/**
 * Process-wide session id generator.
 *
 * Each process generates a random 12-character session identifier
 * (alphanumeric, [A-Za-z0-9]) on first access and reuses it for the process
 * lifetime.
 */
object SessionId {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    private const val LENGTH = 12

    @Volatile
    private var cached: String? = null

    fun get(): String {
        // Double-checked locking: @Volatile makes the value written under the lock visible to this
        // unlocked read.
        cached?.let { return it }
        synchronized(this) {
            cached?.let { return it }
            val rnd = SecureRandom()
            val sb = StringBuilder(LENGTH)
            repeat(LENGTH) {
                // Each of the 12 characters is drawn uniformly from 62 symbols, giving 62^12
                // possible ids.
                sb.append(ALPHABET[rnd.nextInt(ALPHABET.length)])
            }
            val v = sb.toString()
            cached = v
            return v
        }
    }
}
