/*
 * Logs one warning per deprecated name; the warned set remembers reported names until reset clears
 * it.
 */
package ai.vallavex.avatarkit.utils

import android.util.Log

object Deprecation {
    private val warned = mutableSetOf<String>()

    fun deprecate(oldName: String, newName: String, removeVersion: String? = null) {
        // add returns false for a name already warned, so repeats stay silent.
        if (!warned.add(oldName)) return

        val versionHint = if (removeVersion != null) {
            " It will be removed in $removeVersion."
        } else {
            " It will be removed in a future version."
        }

        Log.w("AvatarKit", "\"$oldName\" is deprecated.$versionHint Please use \"$newName\" instead.")
    }

    fun reset() {
        warned.clear()
    }
}
