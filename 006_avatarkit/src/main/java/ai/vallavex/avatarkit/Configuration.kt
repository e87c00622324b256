package ai.vallavex.avatarkit

/**
 * Framework configuration.
 */
data class Configuration(
    /** Region (e.g. "us-west"). */
    val region: String = "us-west",

    /** Audio format of the input audio data. */
    val audioFormat: AudioFormat = AudioFormat(16000),

    /** Driving service mode. Defaults to DIRECT. */
    val drivingServiceMode: DrivingServiceMode = DrivingServiceMode.DIRECT,

    /** SDK log level. Defaults to OFF (no logging). */
    val logLevel: LogLevel = LogLevel.OFF,

    /**
     * Maximum render resolution for the avatar.
     * Defaults to [RenderQuality.ULTRA].
     */
    val renderQuality: RenderQuality = RenderQuality.ULTRA,
)
