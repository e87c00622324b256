/*
 * Immutable offset-and-scale value; identity has zero offset and unit scale.
 */
package ai.vallavex.avatarkit

data class Transform(val x: Float, val y: Float, val scale: Float) {
    companion object {
        val identity = Transform(x = 0f, y = 0f, scale = 1f)
    }
}
