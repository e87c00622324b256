package ai.vallavex.avatarkit.model.driveningress.v2;

/**
 * Read-only view shared by the message and its Builder. String getters never return null; they
 * default to the empty string. getAnimation and getTraceContext return a default instance when
 * unset, so use hasAnimation or hasTraceContext to tell absent from empty.
 */
public interface ServerResponseAnimationOrBuilder extends
    com.google.protobuf.MessageLiteOrBuilder {

  /**
   * <code>string connection_id = 1;</code>
   * @return The connectionId.
   */
  java.lang.String getConnectionId();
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
  java.lang.String getReqId();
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
   * <code>FlameAnimation animation = 4;</code>
   */
  boolean hasAnimation();
  /**
   * <code>FlameAnimation animation = 4;</code>
   * @return The animation.
   */
  FlameAnimation getAnimation();

  /**
   * <code>string avatar_id = 5;</code>
   * @return The avatarId.
   */
  java.lang.String getAvatarId();
  /**
   * <code>string avatar_id = 5;</code>
   * @return The bytes for avatarId.
   */
  com.google.protobuf.ByteString
      getAvatarIdBytes();

  /**
   * <code>TraceContext trace_context = 6;</code>
   */
  boolean hasTraceContext();
  /**
   * <code>TraceContext trace_context = 6;</code>
   * @return The traceContext.
   */
  TraceContext getTraceContext();
}
