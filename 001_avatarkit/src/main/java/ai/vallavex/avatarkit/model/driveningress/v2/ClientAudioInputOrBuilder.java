package ai.vallavex.avatarkit.model.driveningress.v2;

import com.google.protobuf.MessageLiteOrBuilder;

public interface ClientAudioInputOrBuilder extends
    MessageLiteOrBuilder {

  /**
   * <code>string req_id = 1;</code>
   * @return The reqId.
   */
  String getReqId();
  /**
   * <code>string req_id = 1;</code>
   * @return The bytes for reqId.
   */
  com.google.protobuf.ByteString
      getReqIdBytes();

  /**
   * <code>bool end = 2;</code>
   * @return The end.
   */
  boolean getEnd();

  /**
   * <code>bytes audio = 3;</code>
   * @return The audio.
   */
  com.google.protobuf.ByteString getAudio();

  /**
   * <code>TraceContext trace_context = 4;</code>
   * @return Whether the traceContext field is set.
   */
  boolean hasTraceContext();
  /**
   * <code>TraceContext trace_context = 4;</code>
   * @return The traceContext.
   */
  TraceContext getTraceContext();
}
