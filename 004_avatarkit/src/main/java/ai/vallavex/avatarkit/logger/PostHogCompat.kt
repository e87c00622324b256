/*
 * One process-wide analytics entry point: init builds a single PostHogApi adapter, and each other
 * method forwards to it. If neither adapter can be constructed, impl stays null. Every call then
 * does nothing, and isFeatureEnabled returns false, so callers never need to check availability.
 * Calling init again replaces the stored adapter.
 */
package ai.vallavex.avatarkit.logger

import android.content.Context
import android.util.Log

object PostHogCompat {
    private const val TAG = "PostHogCompat"

    private var impl: PostHogApi? = null

    fun init(context: Context, apiKey: String, host: String) {
        // Prefer the v3 SDK and fall back to v2 when v3 is not on the classpath
        val api: PostHogApi? = try {
            PostHogV3(context, apiKey, host)
        } catch (e: Throwable) {
            try {
                PostHogV2(context, apiKey, host)
            } catch (e2: Throwable) {
                Log.e(TAG, "Failed to init PostHog (neither v3 nor v2 available)", e2)
                null
            }
        }

        impl = api
    }

    fun capture(event: String, properties: Map<String, Any>, userProperties: Map<String, Any>? = null) {
        impl?.capture(event, properties, userProperties)
    }

    fun setPersonProperties(properties: Map<String, Any>) {
        impl?.setPersonProperties(properties)
    }

    fun identify(userId: String, properties: Map<String, Any>) {
        impl?.identify(userId, properties)
    }

    fun reloadFeatureFlags(callback: (() -> Unit)?) {
        impl?.reloadFeatureFlags(callback)
    }

    fun isFeatureEnabled(flag: String): Boolean {
        return impl?.isFeatureEnabled(flag) ?: false
    }

}
