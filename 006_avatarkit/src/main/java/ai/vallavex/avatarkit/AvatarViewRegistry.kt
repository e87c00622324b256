package ai.vallavex.avatarkit

import java.util.Collections
import java.util.WeakHashMap

/**
 * Tracks all instances of [AvatarView] currently alive in the process,
 * so that the resolution cap can be applied to every live view.
 */
object AvatarViewRegistry {
    // Weak references: views that are no longer referenced elsewhere drop out of the set.
    private val views = Collections.newSetFromMap(WeakHashMap<AvatarView, Boolean>())

    @Synchronized
    fun register(view: AvatarView) { views.add(view) }

    @Synchronized
    fun unregister(view: AvatarView) { views.remove(view) }

    /**
     * Holds the same lock as register and unregister, so the set cannot change while it is
     * iterated.
     */
    @Synchronized
    fun applyResolutionCapToAll() {
        for (v in views) {
            v.applyResolutionCapFromSdk()
        }
    }
}
