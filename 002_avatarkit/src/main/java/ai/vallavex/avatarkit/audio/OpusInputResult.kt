package ai.vallavex.avatarkit.audio

/** Result of [OpusInputNormalizer.push]; exactly one side is populated. */
data class OpusInputResult(
    val ogg: ByteArray?,
    val rejection: OpusInputRejection?,
    val shape: OpusPacket.Shape,
)
