/*
 * Phantom reference to an Avatar that keeps its id, so the id can still be read after the avatar
 * is collected.
 */
package ai.vallavex.avatarkit.assets

import ai.vallavex.avatarkit.Avatar
import java.lang.ref.PhantomReference
import java.lang.ref.ReferenceQueue

internal class AvatarReference(avatar: Avatar, q: ReferenceQueue<Avatar>) : PhantomReference<Avatar>(avatar, q) {
    val id = avatar.id
}
