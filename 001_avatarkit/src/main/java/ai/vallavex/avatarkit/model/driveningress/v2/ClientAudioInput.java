package ai.vallavex.avatarkit.model.driveningress.v2;

import com.google.protobuf.GeneratedMessageLite;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class ClientAudioInput extends
    GeneratedMessageLite<ClientAudioInput, ClientAudioInput.Builder> implements
    ClientAudioInputOrBuilder {
  private ClientAudioInput() {
    reqId_ = "";
    audio_ = com.google.protobuf.ByteString.EMPTY;
  }
  private int bitField0_;
  public static final int REQ_ID_FIELD_NUMBER = 1;
  private String reqId_;
  /**
   * <code>string req_id = 1;</code>
   * @return The reqId.
   */
  @Override
  public String getReqId() {
    return reqId_;
  }
  /**
   * <code>string req_id = 1;</code>
   * @return The bytes for reqId.
   */
  @Override
  public com.google.protobuf.ByteString
      getReqIdBytes() {
    return com.google.protobuf.ByteString.copyFromUtf8(reqId_);
  }
  /**
   * <code>string req_id = 1;</code>
   * @param value The reqId to set.
   */
  private void setReqId(
      String value) {
    value.getClass();

    reqId_ = value;
  }
  /**
   * <code>string req_id = 1;</code>
   */
  private void clearReqId() {

    reqId_ = getDefaultInstance().getReqId();
  }
  /**
   * <code>string req_id = 1;</code>
   * @param value The bytes for reqId to set.
   */
  private void setReqIdBytes(
      com.google.protobuf.ByteString value) {
    checkByteStringIsUtf8(value);
    reqId_ = value.toStringUtf8();

  }

  public static final int END_FIELD_NUMBER = 2;
  private boolean end_;
  /**
   * <code>bool end = 2;</code>
   * @return The end.
   */
  @Override
  public boolean getEnd() {
    return end_;
  }
  /**
   * <code>bool end = 2;</code>
   * @param value The end to set.
   */
  private void setEnd(boolean value) {

    end_ = value;
  }
  /**
   * <code>bool end = 2;</code>
   */
  private void clearEnd() {

    end_ = false;
  }

  public static final int AUDIO_FIELD_NUMBER = 3;
  private com.google.protobuf.ByteString audio_;
  /**
   * <code>bytes audio = 3;</code>
   * @return The audio.
   */
  @Override
  public com.google.protobuf.ByteString
      getAudio() {
    return audio_;
  }
  /**
   * <code>bytes audio = 3;</code>
   * @param value The audio to set.
   */
  private void setAudio(com.google.protobuf.ByteString value) {
    value.getClass();

    audio_ = value;
  }
  /**
   * <code>bytes audio = 3;</code>
   */
  private void clearAudio() {

    audio_ = getDefaultInstance().getAudio();
  }

  public static final int TRACE_CONTEXT_FIELD_NUMBER = 4;
  private TraceContext traceContext_;
  /**
   * <code>TraceContext trace_context = 4;</code>
   */
  @Override
  public boolean hasTraceContext() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>TraceContext trace_context = 4;</code>
   */
  @Override
  public TraceContext getTraceContext() {
    return traceContext_ == null ? TraceContext.getDefaultInstance() : traceContext_;
  }
  /**
   * <code>TraceContext trace_context = 4;</code>
   */
  private void setTraceContext(TraceContext value) {
    value.getClass();
    traceContext_ = value;
    bitField0_ |= 0x00000001;
  }
  /**
   * <code>TraceContext trace_context = 4;</code>
   */
  private void mergeTraceContext(TraceContext value) {
    value.getClass();
    if (traceContext_ != null &&
        traceContext_ != TraceContext.getDefaultInstance()) {
      traceContext_ =
        TraceContext.newBuilder(traceContext_).mergeFrom(value).buildPartial();
    } else {
      traceContext_ = value;
    }
    bitField0_ |= 0x00000001;
  }
  /**
   * <code>TraceContext trace_context = 4;</code>
   */
  private void clearTraceContext() {  traceContext_ = null;
    bitField0_ = (bitField0_ & ~0x00000001);
  }

  public static ClientAudioInput parseFrom(
      ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static ClientAudioInput parseFrom(
      ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static ClientAudioInput parseFrom(com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static ClientAudioInput parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static ClientAudioInput parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static ClientAudioInput parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static ClientAudioInput parseFrom(InputStream input)
      throws IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static ClientAudioInput parseFrom(
      InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static ClientAudioInput parseDelimitedFrom(InputStream input)
      throws IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static ClientAudioInput parseDelimitedFrom(
      InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static ClientAudioInput parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static ClientAudioInput parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(ClientAudioInput prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  public static final class Builder extends
      com.google.protobuf.GeneratedMessageLite.Builder<
        ClientAudioInput, Builder> implements
      ClientAudioInputOrBuilder {
    // Construct using ai.vallavex.avatarkit.model.driveningress.v2.ClientAudioInput.newBuilder()
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    /**
     * <code>string req_id = 1;</code>
     * @return The reqId.
     */
    @Override
    public String getReqId() {
      return instance.getReqId();
    }
    /**
     * <code>string req_id = 1;</code>
     * @return The bytes for reqId.
     */
    @Override
    public com.google.protobuf.ByteString
        getReqIdBytes() {
      return instance.getReqIdBytes();
    }
    /**
     * <code>string req_id = 1;</code>
     * @param value The reqId to set.
     * @return This builder for chaining.
     */
    public Builder setReqId(
        String value) {
      copyOnWrite();
      instance.setReqId(value);
      return this;
    }
    /**
     * <code>string req_id = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearReqId() {
      copyOnWrite();
      instance.clearReqId();
      return this;
    }
    /**
     * <code>string req_id = 1;</code>
     * @param value The bytes for reqId to set.
     * @return This builder for chaining.
     */
    public Builder setReqIdBytes(
        com.google.protobuf.ByteString value) {
      copyOnWrite();
      instance.setReqIdBytes(value);
      return this;
    }

    /**
     * <code>bool end = 2;</code>
     * @return The end.
     */
    @Override
    public boolean getEnd() {
      return instance.getEnd();
    }
    /**
     * <code>bool end = 2;</code>
     * @param value The end to set.
     * @return This builder for chaining.
     */
    public Builder setEnd(boolean value) {
      copyOnWrite();
      instance.setEnd(value);
      return this;
    }
    /**
     * <code>bool end = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearEnd() {
      copyOnWrite();
      instance.clearEnd();
      return this;
    }

    /**
     * <code>bytes audio = 3;</code>
     * @return The audio.
     */
    @Override
    public com.google.protobuf.ByteString
        getAudio() {
      return instance.getAudio();
    }
    /**
     * <code>bytes audio = 3;</code>
     * @param value The audio to set.
     * @return This builder for chaining.
     */
    public Builder setAudio(com.google.protobuf.ByteString value) {
      copyOnWrite();
      instance.setAudio(value);
      return this;
    }
    /**
     * <code>bytes audio = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearAudio() {
      copyOnWrite();
      instance.clearAudio();
      return this;
    }

    /**
     * <code>TraceContext trace_context = 4;</code>
     */
    @Override
    public boolean hasTraceContext() {
      return instance.hasTraceContext();
    }
    /**
     * <code>TraceContext trace_context = 4;</code>
     */
    @Override
    public TraceContext getTraceContext() {
      return instance.getTraceContext();
    }
    /**
     * <code>TraceContext trace_context = 4;</code>
     */
    public Builder setTraceContext(TraceContext value) {
      copyOnWrite();
      instance.setTraceContext(value);
      return this;
      }
    /**
     * <code>TraceContext trace_context = 4;</code>
     */
    public Builder setTraceContext(
        TraceContext.Builder builderForValue) {
      copyOnWrite();
      instance.setTraceContext(builderForValue.build());
      return this;
    }
    /**
     * <code>TraceContext trace_context = 4;</code>
     */
    public Builder mergeTraceContext(TraceContext value) {
      copyOnWrite();
      instance.mergeTraceContext(value);
      return this;
    }
    /**
     * <code>TraceContext trace_context = 4;</code>
     */
    public Builder clearTraceContext() {  copyOnWrite();
      instance.clearTraceContext();
      return this;
    }

  }
  @Override
  @SuppressWarnings({"unchecked", "fallthrough"})
  protected final Object dynamicMethod(
      com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new ClientAudioInput();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[] {
            "bitField0_",
            "reqId_",
            "end_",
            "audio_",
            "traceContext_",
          };
          String info =
              "\u0000\u0004\u0000\u0001\u0001\u0004\u0004\u0000\u0000\u0000\u0001\u0208\u0002" +
              "\u0007\u0003\n\u0004\u1009\u0000";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.protobuf.Parser<ClientAudioInput> parser = PARSER;
        if (parser == null) {
          synchronized (ClientAudioInput.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
              PARSER = parser;
            }
          }
        }
        return parser;
    }
    case GET_MEMOIZED_IS_INITIALIZED: {
      return (byte) 1;
    }
    }
    throw new NullPointerException();
  }


  private static final ClientAudioInput DEFAULT_INSTANCE;
  static {
    ClientAudioInput defaultInstance = new ClientAudioInput();
    // New instances are implicitly immutable so no need to make
    // immutable.
    DEFAULT_INSTANCE = defaultInstance;
    com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
      ClientAudioInput.class, defaultInstance);
  }

  public static ClientAudioInput getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.protobuf.Parser<ClientAudioInput> PARSER;

  public static com.google.protobuf.Parser<ClientAudioInput> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
