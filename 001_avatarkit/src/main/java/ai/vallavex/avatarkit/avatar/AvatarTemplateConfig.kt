package ai.vallavex.avatarkit.avatar

/** The template model that AvatarCore initialises the native engine with. */
class AvatarTemplateConfig(val unifiedModelData: ByteArray)
