/*
 * Contract that PostHogV3 and PostHogV2 fulfil, so PostHogCompat can forward calls to whichever
 * adapter constructed successfully.
 */
package ai.vallavex.avatarkit.logger

internal interface PostHogApi {
    fun capture(
        event: String,
        properties: Map<String, Any>,
        userProperties: Map<String, Any>?
    )

    fun setPersonProperties(properties: Map<String, Any>)

    fun identify(
        userId: String,
        properties: Map<String, Any>
    )

    fun reloadFeatureFlags(callback: (() -> Unit)?)

    fun isFeatureEnabled(flag: String): Boolean
}
