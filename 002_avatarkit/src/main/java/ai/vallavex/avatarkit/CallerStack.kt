package ai.vallavex.avatarkit

/**
 * Lightweight caller-stack capture.
 *
 * 1) `Throwable().stackTrace` gives the current call stack. We drop frames
 *    whose class starts with this library's package prefix or a platform/runtime
 *    prefix so the first remaining frame is predominantly *user* code.
 * 2) We also cap the number of frames (`depth`) and the total char length (`maxChars`).
 */
internal object CallerStack {
    /**
     * Matching uses startsWith on the fully qualified class name. The trailing dots mean that
     * "javax." and similar packages are kept.
     */
    private val skipPrefixes = listOf(
        "ai.vallavex.avatarkit",
        "java.",
        "kotlin.",
        "kotlinx.",
        "android.",
        "dalvik.",
        "com.android.",
    )

    fun capture(depth: Int = 6, maxChars: Int = 600): String {
        return try {
            // The Throwable is created here, so this method's own frame comes first and is dropped
            // by the library prefix.
            val frames = Throwable().stackTrace
                .filterNot { f -> skipPrefixes.any { f.className.startsWith(it) } }
                .take(depth)
                .joinToString(" | ") { "${it.className}.${it.methodName}(${it.fileName}:${it.lineNumber})" }
            // The ellipsis is appended after cutting, so the result can be maxChars + 1 characters
            // long.
            if (frames.length > maxChars) frames.take(maxChars) + "…" else frames
        } catch (_: Throwable) {
            ""
        }
    }
}
