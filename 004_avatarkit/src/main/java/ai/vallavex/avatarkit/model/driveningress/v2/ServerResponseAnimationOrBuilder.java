package ai.vallavex.avatarkit.model.driveningress.v2;

/**
 * Read side shared by the message and its Builder. Unset strings read as empty. Only animation has
 * a presence check, and getAnimation returns the default instance when it is absent.
 */
public interface ServerResponseAnimationOrBuilder extends
    com.google.protobuf.MessageLiteOrBuilder {

  /**
   * <code>string connection_id = 1;</code>
   * @return The connectionId.
   */
  String getConnectionId();
  /**
   * <code>string connection_id = 1;</code>
   * @return The bytes for connectionId.
   */
  com.google.protobuf.ByteString
      getConnectionIdBytes();

  /**
   * <code>string req_id = 2;</code>
   * @return The reqId.
   */
  String getReqId();
  /**
   * <code>string req_id = 2;</code>
   * @return The bytes for reqId.
   */
  com.google.protobuf.ByteString
      getReqIdBytes();

  /**
   * <code>bool end = 3;</code>
   * @return The end.
   */
  boolean getEnd();

  /**
   * <code>.FlameAnimation animation = 4;</code>
   */
  boolean hasAnimation();
  /**
   * <code>.FlameAnimation animation = 4;</code>
   */
  FlameAnimation getAnimation();

  /**
   * <code>string avatar_id = 5;</code>
   * @return The avatarId.
   */
  String getAvatarId();
  /**
   * <code>string avatar_id = 5;</code>
   * @return The bytes for avatarId.
   */
  com.google.protobuf.ByteString
      getAvatarIdBytes();
}
