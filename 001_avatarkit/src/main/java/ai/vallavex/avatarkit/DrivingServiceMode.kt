package ai.vallavex.avatarkit

// Mode for how AvatarSDK drives animation
enum class DrivingServiceMode {
    /**
     * Configuration's default, used unless a caller picks another mode.
     */
    DIRECT, // AvatarSDK WebSocket connects directly to DrivingService
    BACKEND, // AvatarSDK WebSocket connects directly to your backend server
    RTC, // RTC LiveKit, AvatarSDK connects to DrivingService through your backend server and drive RTC RemoteTrack
}
