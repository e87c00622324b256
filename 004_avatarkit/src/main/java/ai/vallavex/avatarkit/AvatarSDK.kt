package ai.vallavex.avatarkit

/**
 * Default region for avatar services
 */
const val DEFAULT_REGION = "us-west"
