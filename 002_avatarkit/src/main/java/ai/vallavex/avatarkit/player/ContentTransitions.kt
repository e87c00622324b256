package ai.vallavex.avatarkit.player

/**
 * Immutable `(from, to) -> TransitionSpec` table. The only unlisted pair is IDLE->IDLE,
 * which resolves to null.
 */
object ContentTransitions {

    /** Linear short blend. */
    private val LINEAR_200MS = TransitionSpec(durationS = 0.2f, bezier = false)

    /** Slow bezier glide. */
    private val BEZIER_1600MS = TransitionSpec(durationS = 1.6f, bezier = true)

    /**
     * A missing row or column both resolve to null through the safe calls. A new TransitionContent
     * value without entries therefore gets no transitions. The shared spec instances are immutable
     * data.
     */
    private val table: Map<TransitionContent, Map<TransitionContent, TransitionSpec>> = mapOf(
        // From IDLE: linear 200ms blend.
        TransitionContent.IDLE to mapOf(
            TransitionContent.SPEAKING to LINEAR_200MS,
            TransitionContent.CUSTOM to LINEAR_200MS,
            // IDLE -> IDLE not listed.
        ),
        // From SPEAKING: next turn start (200ms) / glide to a custom moment or to idle.
        TransitionContent.SPEAKING to mapOf(
            TransitionContent.SPEAKING to LINEAR_200MS,
            TransitionContent.CUSTOM to BEZIER_1600MS,
            TransitionContent.IDLE to BEZIER_1600MS,
        ),
        // From CUSTOM: linear blend into speaking, slow glide to custom or idle.
        TransitionContent.CUSTOM to mapOf(
            TransitionContent.SPEAKING to LINEAR_200MS,
            TransitionContent.CUSTOM to BEZIER_1600MS,
            TransitionContent.IDLE to BEZIER_1600MS,
        ),
    )

    /**
     * Transition from content [from] to [to], or null if none should occur. Pure exact lookup.
     */
    fun resolve(from: TransitionContent, to: TransitionContent): TransitionSpec? =
        table[from]?.get(to)
}
