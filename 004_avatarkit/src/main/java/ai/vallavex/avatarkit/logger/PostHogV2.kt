/*
 * Drives an Android analytics client entirely through reflection. The constructor builds the
 * client once through its Builder and keeps it in posthog. Each later call looks up its target
 * method on that instance at call time, copies Kotlin maps into a fresh library Properties object,
 * and catches any Throwable with a warning log. Construction itself does not catch anything, so a
 * missing library or a null build result makes creating this class throw.
 */
package ai.vallavex.avatarkit.logger

import android.content.Context
import android.util.Log

/**
 * PostHog v2 SDK implementation using reflection.
 */
internal class PostHogV2(
    context: Context,
    apiKey: String,
    host: String,
) : PostHogApi {

    /**
     * Client returned by Builder.build(); typed Any because its class is known only at runtime,
     * and non-null once the constructor finishes.
     */
    private val posthog: Any

    companion object {
        private const val TAG = "PostHogV2"
    }

    init {
        Class.forName("com.posthog.android.PostHog")
        val builderClass = Class.forName("com.posthog.android.PostHog\$Builder")

        // Exceptions from these lookups and calls are not caught, so the caller must handle
        // construction failure.
        val builderCtor = builderClass.getConstructor(Context::class.java, String::class.java, String::class.java)
        val builder = builderCtor.newInstance(context, apiKey, host)

        val buildMethod = builderClass.getMethod("build")
        posthog = buildMethod.invoke(builder)
            ?: throw IllegalStateException("PostHog.Builder.build() returned null")
    }

    override fun capture(event: String, properties: Map<String, Any>, userProperties: Map<String, Any>?) {
        try {
            val propertiesClass = Class.forName("com.posthog.android.Properties")
            // A new Properties object is made per call, so values never carry over from one event
            // to the next.
            val props = propertiesClass.getDeclaredConstructor().newInstance()

            // Properties.putValue(key, value) in v2
            val putValue = propertiesClass.getMethod("putValue", String::class.java, Any::class.java)
            // Entries are copied in map iteration order; if any putValue call fails, the catch
            // below drops the whole event.
            properties.forEach { (k, v) -> putValue.invoke(props, k, v) }

            val posthogClass = posthog.javaClass
            // Resolved on the instance's runtime class each call; a missing two-argument capture
            // lands in the catch.
            val captureMethod = posthogClass.getMethod("capture", String::class.java, propertiesClass)
            captureMethod.invoke(posthog, event, props)
        } catch (t: Throwable) {
            Log.w(TAG, "PostHog v2 capture failed", t)
        }
    }

    override fun setPersonProperties(properties: Map<String, Any>) {
        // No-op for v2.
    }

    override fun identify(userId: String, properties: Map<String, Any>) {
        try {
            val propertiesClass = Class.forName("com.posthog.android.Properties")
            // Builds Properties exactly as capture does, then passes them to identify.
            val props = propertiesClass.getDeclaredConstructor().newInstance()

            val putValue = propertiesClass.getMethod("putValue", String::class.java, Any::class.java)
            properties.forEach { (k, v) -> putValue.invoke(props, k, v) }

            val posthogClass = posthog.javaClass
            val identifyMethod = posthogClass.getMethod("identify", String::class.java, propertiesClass)
            identifyMethod.invoke(posthog, userId, props)
        } catch (t: Throwable) {
            Log.w(TAG, "PostHog v2 identify failed", t)
        }
    }

    override fun reloadFeatureFlags(callback: (() -> Unit)?) {
        // Best-effort: call reloadFeatureFlags() if available, then invoke callback.
        try {
            val posthogClass = posthog.javaClass
            val m = posthogClass.getMethod("reloadFeatureFlags")
            m.invoke(posthog)
            callback?.invoke()
        } catch (t: Throwable) {
            Log.w(TAG, "PostHog v2 reloadFeatureFlags failed", t)
            // The callback runs on both the success and the failure path, so a caller waiting on
            // it is released either way.
            callback?.invoke()
        }
    }

    override fun isFeatureEnabled(flag: String): Boolean {
        return try {
            val posthogClass = posthog.javaClass
            val m = posthogClass.getMethod("isFeatureEnabled", String::class.java)
            val result = m.invoke(posthog, flag)
            (result as? Boolean) ?: false
        } catch (t: Throwable) {
            Log.w(TAG, "PostHog v2 isFeatureEnabled failed", t)
            false
        }
    }
}
