package ai.vallavex.avatarkit.utils

import android.util.Log

/**
 * Emits a runtime warning for deprecated APIs (once per symbol per process).
 */
object Deprecation {
    private const val TAG = "AvatarKit"

    // Names that have already been warned about
    private val warned = mutableSetOf<String>()

    fun deprecate(oldName: String, newName: String, removeVersion: String? = null) {
        // add returns false for a name already present, so each oldName warns only once until
        // reset.
        if (!warned.add(oldName)) return
        val removal = if (removeVersion != null) " It will be removed in $removeVersion." else " It will be removed in a future version."
        Log.w(TAG, "\"$oldName\" is deprecated.$removal Please use \"$newName\" instead.")
    }

    /**
     * After clearing, every name warns again on its next use.
     */
    fun reset() = warned.clear()
}
