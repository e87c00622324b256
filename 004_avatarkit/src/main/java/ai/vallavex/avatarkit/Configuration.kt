package ai.vallavex.avatarkit

/**
 * Configuration for avatar services and rendering.
 * Controls network region, audio settings, and logging behavior.
 */
data class Configuration(
  val region: String = DEFAULT_REGION,
  val audioFormat: AudioFormat = AudioFormat(sampleRate = 16000),
  val drivingServiceMode: DrivingServiceMode = DrivingServiceMode.DIRECT,
  val logLevel: LogLevel = LogLevel.OFF
)
