package ai.vallavex.avatarkit

// Configuration for avatar animation
data class Configuration(
    val region: String = "auto", // regions: "us-west". auto for default (us-west)
    val audioFormat: AudioFormat = AudioFormat(16000),
    val drivingServiceMode: DrivingServiceMode = DrivingServiceMode.DIRECT,
    val logLevel: LogLevel = LogLevel.OFF,
    val renderQuality: RenderQuality = RenderQuality.ULTRA
)
