/*
 * Connects to a newer Android analytics client through reflection only. The constructor builds a
 * config object, tries to switch off three automatic capture options, and passes the config to a
 * static factory whose result is kept in posthog. Later calls resolve their method on that
 * instance and pass Kotlin maps and lambdas straight through, because this API takes Map and
 * Function0 parameters. Failures after construction are caught and logged, while a missing library
 * or a null factory result makes construction throw. identify is routed through
 * setPersonProperties.
 */
package ai.vallavex.avatarkit.logger

import android.content.Context
import android.util.Log

/**
 * PostHog v3 SDK implementation using reflection.
 */
internal class PostHogV3(
    context: Context,
    apiKey: String,
    host: String,
) : PostHogApi {

    /**
     * Non-null client from PostHogAndroid.with, shared by every method below.
     */
    private val posthog: Any

    companion object {
        private const val TAG = "PostHogV3"
    }

    init {
        // PostHogAndroidConfig(String apiKey, String host)
        val configClass = Class.forName("com.posthog.android.PostHogAndroidConfig")
        val ctor = configClass.getConstructor(String::class.java, String::class.java)
        val config = ctor.newInstance(apiKey, host)

        // Disable auto-capture (best-effort)
        try {
            // Fields are set in order, so if one is missing the ones after it are skipped and the
            // client keeps their defaults.
            configClass.getField("captureApplicationLifecycleEvents").setBoolean(config, false)
            configClass.getField("captureScreenViews").setBoolean(config, false)
            configClass.getField("captureDeepLinks").setBoolean(config, false)
        } catch (e: Throwable) {
            Log.w(TAG, "Failed to disable PostHog auto-capture: ${e.message}")
        }

        // PostHogAndroid.with(Context, PostHogAndroidConfig)
        val clientClass = Class.forName("com.posthog.android.PostHogAndroid")
        val withMethod = clientClass.getMethod("with", Context::class.java, configClass)
        // The null receiver makes this a static call on PostHogAndroid.
        posthog = withMethod.invoke(null, context, config)
            ?: throw IllegalStateException("PostHogAndroid.with() returned null")
    }

    override fun capture(event: String, properties: Map<String, Any>, userProperties: Map<String, Any>?) {
        try {
            val posthogClass = posthog.javaClass
            // PostHog.capture(event, properties, userProperties)
            val captureMethod = posthogClass.getMethod(
                "capture",
                String::class.java,
                Map::class.java,
                Map::class.java,
            )
            // Kotlin maps are java.util.Map at runtime, so they match the Map parameters directly;
            // a null userProperties is passed through as null.
            captureMethod.invoke(posthog, event, properties, userProperties)
        } catch (t: Throwable) {
            Log.w(TAG, "PostHog v3 capture failed", t)
        }
    }

    override fun setPersonProperties(properties: Map<String, Any>) {
        try {
            val posthogClass = posthog.javaClass
            val method = posthogClass.getMethod("setPersonPropertiesForFlags", Map::class.java)
            method.invoke(posthog, properties)
        } catch (t: Throwable) {
            Log.w(TAG, "PostHog v3 setPersonProperties failed", t)
        }
    }

    override fun identify(userId: String, properties: Map<String, Any>) {
        // Only the properties are applied, as person properties; userId is not used.
        setPersonProperties(properties)
    }

    override fun reloadFeatureFlags(callback: (() -> Unit)?) {
        try {
            val posthogClass = posthog.javaClass
            val method = posthogClass.getMethod("reloadFeatureFlags", Function0::class.java)
            // A null callback becomes an empty lambda because the method takes a Function0. On
            // success the library decides when the callback runs; on failure the catch runs it
            // immediately.
            method.invoke(posthog, callback ?: {})
        } catch (t: Throwable) {
            Log.w(TAG, "PostHog v3 reloadFeatureFlags failed", t)
            callback?.invoke()
        }
    }

    override fun isFeatureEnabled(flag: String): Boolean {
        return try {
            val posthogClass = posthog.javaClass
            val method = posthogClass.getMethod("isFeatureEnabled", String::class.java)
            (method.invoke(posthog, flag) as? Boolean) ?: false
        } catch (t: Throwable) {
            Log.w(TAG, "PostHog v3 isFeatureEnabled failed", t)
            false
        }
    }
}
