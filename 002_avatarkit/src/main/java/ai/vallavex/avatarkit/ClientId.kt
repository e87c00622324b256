/*
 * Returns a client ID made of 21 random characters, kept across app restarts in private
 * SharedPreferences and held in a volatile cache after the first lookup. getOrCreate uses
 * double-checked locking. get passes AvatarSDK.context only when it is initialized. With no
 * context, a "temp_"-prefixed ID is cached for this process only and never stored, and it is still
 * returned later even if a context is passed.
 */
package ai.vallavex.avatarkit

import android.content.Context
import java.security.SecureRandom

/**
 * Client Identifier Generator
 * Generates and persists a unique client ID using SharedPreferences
 */
internal object ClientId {
    private const val PREFS_NAME = "spavatar_client_id_store"
    private const val KEY = "spavatar_client_id"
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-"
    private const val LENGTH = 21

    @Volatile
    private var cached: String? = null

    fun getOrCreate(context: Context?): String {
        cached?.let { return it }
        synchronized(this) {
            // The second check inside the lock stops a thread that was waiting from creating a
            // second ID.
            cached?.let { return it }
            if (context == null) {
                val temp = "temp_${randomId()}"
                cached = temp
                return temp
            }
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val stored = prefs.getString(KEY, null)
            if (stored != null) {
                cached = stored
                return stored
            }
            val id = randomId()
            // apply writes in the background, so the cache is set right away and this process sees
            // the ID at once.
            prefs.edit().putString(KEY, id).apply()
            cached = id
            return id
        }
    }

    /**
     * Get the current client ID if available, otherwise generate and persist one using
     * `AvatarSDK.context` (if initialized).
     */
    fun get(): String {
        cached?.let { return it }
        val ctx = if (AvatarSDK.isContextInitialized) AvatarSDK.context else null
        return getOrCreate(ctx)
    }

    private fun randomId(): String {
        val rnd = SecureRandom()
        val sb = StringBuilder(LENGTH)
        repeat(LENGTH) {
            // The alphabet has 64 characters, so each pick adds 6 bits, and 21 picks give 126
            // bits.
            sb.append(ALPHABET[rnd.nextInt(ALPHABET.length)])
        }
        return sb.toString()
    }
}
