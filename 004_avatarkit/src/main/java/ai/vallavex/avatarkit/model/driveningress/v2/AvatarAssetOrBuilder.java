package ai.vallavex.avatarkit.model.driveningress.v2;

/**
 * Read-only view shared by AvatarAsset and its Builder, so code can read fields from either.
 * Getters for message fields return the type's default instance when unset, so only the has
 * methods tell "absent" from "empty". Version and compatibility flags have no presence check. The
 * Bytes getters build a fresh UTF-8 copy on every call.
 */
public interface AvatarAssetOrBuilder extends
    com.google.protobuf.MessageLiteOrBuilder {

  /**
   * <code>string version = 1;</code>
   * @return The version.
   */
  java.lang.String getVersion();
  /**
   * <code>string version = 1;</code>
   * @return The bytes for version.
   */
  com.google.protobuf.ByteString
      getVersionBytes();

  /**
   * <code>repeated string compatibility_flags = 2;</code>
   * @return A list containing the compatibilityFlags.
   */
  java.util.List<java.lang.String>
      getCompatibilityFlagsList();
  /**
   * <code>repeated string compatibility_flags = 2;</code>
   * @return The count of compatibilityFlags.
   */
  int getCompatibilityFlagsCount();
  /**
   * <code>repeated string compatibility_flags = 2;</code>
   * @param index The index of the element to return.
   * @return The compatibilityFlags at the given index.
   */
  java.lang.String getCompatibilityFlags(int index);
  /**
   * <code>repeated string compatibility_flags = 2;</code>
   * @param index The index of the value to return.
   * @return The bytes of the compatibilityFlags at the given index.
   */
  com.google.protobuf.ByteString
      getCompatibilityFlagsBytes(int index);

  /**
   * <code>AvatarModels models = 3;</code>
   */
  boolean hasModels();
  /**
   * <code>AvatarModels models = 3;</code>
   */
  AvatarModels getModels();

  /**
   * <code>AvatarAnimations animations = 4;</code>
   */
  boolean hasAnimations();
  /**
   * <code>AvatarAnimations animations = 4;</code>
   */
  AvatarAnimations getAnimations();

  /**
   * <code>AvatarCamera camera = 5;</code>
   */
  boolean hasCamera();
  /**
   * <code>AvatarCamera camera = 5;</code>
   */
  AvatarCamera getCamera();

  /**
   * <code>AvatarTransform transform = 6;</code>
   */
  boolean hasTransform();
  /**
   * <code>AvatarTransform transform = 6;</code>
   */
  AvatarTransform getTransform();

  /**
   * <code>.google.protobuf.Timestamp updated_at = 1000;</code>
   */
  boolean hasUpdatedAt();
  /**
   * <code>.google.protobuf.Timestamp updated_at = 1000;</code>
   */
  com.google.protobuf.Timestamp getUpdatedAt();
}
