package ai.vallavex.avatarkit.model.driveningress.v2;

import ai.vallavex.avatarkit.model.common.v1.CustomAnimation;
import ai.vallavex.avatarkit.model.common.v1.CustomAnimationOrBuilder;

import com.google.protobuf.GeneratedMessageLite;

import java.util.List;

public final class AvatarAnimations extends
        com.google.protobuf.GeneratedMessageLite<
                AvatarAnimations, AvatarAnimations.Builder> implements
        AvatarAnimationsOrBuilder {
    private AvatarAnimations() {
        customAnimations_ = emptyProtobufList();
    }

    private int bitField0_;
    public static final int FRAME_IDLE_FIELD_NUMBER = 1;
    private ResourceHolder frameIdle_;

    @Override
    public boolean hasFrameIdle() {
        return ((bitField0_ & 0x00000001) != 0);
    }

    @Override
    public ResourceHolder getFrameIdle() {
        return frameIdle_ == null ? ResourceHolder.getDefaultInstance() : frameIdle_;
    }

    private void setFrameIdle(ResourceHolder value) {
        value.getClass();
        frameIdle_ = value;
        bitField0_ |= 0x00000001;
    }

    @SuppressWarnings("ReferenceEquality")
    private void mergeFrameIdle(ResourceHolder value) {
        value.getClass();
        if (frameIdle_ != null &&
                frameIdle_ != ResourceHolder.getDefaultInstance()) {
            frameIdle_ =
                    ResourceHolder.newBuilder(frameIdle_).mergeFrom(value).buildPartial();
        } else {
            frameIdle_ = value;
        }
        bitField0_ |= 0x00000001;
    }

    private void clearFrameIdle() {
        frameIdle_ = null;
        bitField0_ = (bitField0_ & ~0x00000001);
    }

    public static final int FRAME_FALLBACK_FIELD_NUMBER = 2;
    private ResourceHolder frameFallback_;

    @Override
    public boolean hasFrameFallback() {
        return ((bitField0_ & 0x00000002) != 0);
    }

    @Override
    public ResourceHolder getFrameFallback() {
        return frameFallback_ == null ? ResourceHolder.getDefaultInstance() : frameFallback_;
    }

    private void setFrameFallback(ResourceHolder value) {
        value.getClass();
        frameFallback_ = value;
        bitField0_ |= 0x00000002;
    }

    @SuppressWarnings("ReferenceEquality")
    private void mergeFrameFallback(ResourceHolder value) {
        value.getClass();
        if (frameFallback_ != null &&
                frameFallback_ != ResourceHolder.getDefaultInstance()) {
            frameFallback_ =
                    ResourceHolder.newBuilder(frameFallback_).mergeFrom(value).buildPartial();
        } else {
            frameFallback_ = value;
        }
        bitField0_ |= 0x00000002;
    }

    private void clearFrameFallback() {
        frameFallback_ = null;
        bitField0_ = (bitField0_ & ~0x00000002);
    }

    public static final int CUSTOM_ANIMATIONS_FIELD_NUMBER = 3;
    private com.google.protobuf.Internal.ProtobufList<CustomAnimation> customAnimations_;

    @Override
    public List<CustomAnimation> getCustomAnimationsList() {
        return customAnimations_;
    }

    public List<? extends CustomAnimationOrBuilder> getCustomAnimationsOrBuilderList() {
        return customAnimations_;
    }

    @Override
    public int getCustomAnimationsCount() {
        return customAnimations_.size();
    }

    @Override
    public CustomAnimation getCustomAnimations(int index) {
        return customAnimations_.get(index);
    }

    public CustomAnimationOrBuilder getCustomAnimationsOrBuilder(
            int index) {
        return customAnimations_.get(index);
    }

    private void ensureCustomAnimationsIsMutable() {
        com.google.protobuf.Internal.ProtobufList<CustomAnimation> tmp = customAnimations_;
        if (!tmp.isModifiable()) {
            customAnimations_ =
                    com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
        }
    }

    private void setCustomAnimations(
            int index, CustomAnimation value) {
        value.getClass();
        ensureCustomAnimationsIsMutable();
        customAnimations_.set(index, value);
    }

    private void addCustomAnimations(CustomAnimation value) {
        value.getClass();
        ensureCustomAnimationsIsMutable();
        customAnimations_.add(value);
    }

    private void addCustomAnimations(
            int index, CustomAnimation value) {
        value.getClass();
        ensureCustomAnimationsIsMutable();
        customAnimations_.add(index, value);
    }

    private void addAllCustomAnimations(
            Iterable<? extends CustomAnimation> values) {
        ensureCustomAnimationsIsMutable();
        com.google.protobuf.AbstractMessageLite.addAll(
                values, customAnimations_);
    }

    private void clearCustomAnimations() {
        customAnimations_ = emptyProtobufList();
    }

    private void removeCustomAnimations(int index) {
        ensureCustomAnimationsIsMutable();
        customAnimations_.remove(index);
    }

    public static AvatarAnimations parseFrom(
            java.nio.ByteBuffer data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static AvatarAnimations parseFrom(
            java.nio.ByteBuffer data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static AvatarAnimations parseFrom(
            com.google.protobuf.ByteString data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static AvatarAnimations parseFrom(
            com.google.protobuf.ByteString data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static AvatarAnimations parseFrom(byte[] data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static AvatarAnimations parseFrom(
            byte[] data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static AvatarAnimations parseFrom(java.io.InputStream input)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }

    public static AvatarAnimations parseFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static AvatarAnimations parseDelimitedFrom(java.io.InputStream input)
            throws java.io.IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static AvatarAnimations parseDelimitedFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static AvatarAnimations parseFrom(
            com.google.protobuf.CodedInputStream input)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }

    public static AvatarAnimations parseFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(AvatarAnimations prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
            com.google.protobuf.GeneratedMessageLite.Builder<
                    AvatarAnimations, Builder> implements
            AvatarAnimationsOrBuilder {
        // Construct using ai.vallavex.avatarkit.model.driveningress.v2.AvatarAnimations.newBuilder()
        private Builder() {
            super(DEFAULT_INSTANCE);
        }

        @Override
        public boolean hasFrameIdle() {
            return instance.hasFrameIdle();
        }

        @Override
        public ResourceHolder getFrameIdle() {
            return instance.getFrameIdle();
        }

        public Builder setFrameIdle(ResourceHolder value) {
            copyOnWrite();
            instance.setFrameIdle(value);
            return this;
        }

        public Builder setFrameIdle(
                ResourceHolder.Builder builderForValue) {
            copyOnWrite();
            instance.setFrameIdle(builderForValue.build());
            return this;
        }

        public Builder mergeFrameIdle(ResourceHolder value) {
            copyOnWrite();
            instance.mergeFrameIdle(value);
            return this;
        }

        public Builder clearFrameIdle() {
            copyOnWrite();
            instance.clearFrameIdle();
            return this;
        }

        @Override
        public boolean hasFrameFallback() {
            return instance.hasFrameFallback();
        }

        @Override
        public ResourceHolder getFrameFallback() {
            return instance.getFrameFallback();
        }

        public Builder setFrameFallback(ResourceHolder value) {
            copyOnWrite();
            instance.setFrameFallback(value);
            return this;
        }

        public Builder setFrameFallback(
                ResourceHolder.Builder builderForValue) {
            copyOnWrite();
            instance.setFrameFallback(builderForValue.build());
            return this;
        }

        public Builder mergeFrameFallback(ResourceHolder value) {
            copyOnWrite();
            instance.mergeFrameFallback(value);
            return this;
        }

        public Builder clearFrameFallback() {
            copyOnWrite();
            instance.clearFrameFallback();
            return this;
        }

        @Override
        public List<CustomAnimation> getCustomAnimationsList() {
            return java.util.Collections.unmodifiableList(
                    instance.getCustomAnimationsList());
        }

        @Override
        public int getCustomAnimationsCount() {
            return instance.getCustomAnimationsCount();
        }

        @Override
        public CustomAnimation getCustomAnimations(int index) {
            return instance.getCustomAnimations(index);
        }

        public Builder setCustomAnimations(
                int index, CustomAnimation value) {
            copyOnWrite();
            instance.setCustomAnimations(index, value);
            return this;
        }

        public Builder setCustomAnimations(
                int index, CustomAnimation.Builder builderForValue) {
            copyOnWrite();
            instance.setCustomAnimations(index, builderForValue.build());
            return this;
        }

        public Builder addCustomAnimations(CustomAnimation value) {
            copyOnWrite();
            instance.addCustomAnimations(value);
            return this;
        }

        public Builder addCustomAnimations(
                int index, CustomAnimation value) {
            copyOnWrite();
            instance.addCustomAnimations(index, value);
            return this;
        }

        public Builder addCustomAnimations(
                CustomAnimation.Builder builderForValue) {
            copyOnWrite();
            instance.addCustomAnimations(builderForValue.build());
            return this;
        }

        public Builder addCustomAnimations(
                int index, CustomAnimation.Builder builderForValue) {
            copyOnWrite();
            instance.addCustomAnimations(index, builderForValue.build());
            return this;
        }

        public Builder addAllCustomAnimations(
                Iterable<? extends CustomAnimation> values) {
            copyOnWrite();
            instance.addAllCustomAnimations(values);
            return this;
        }

        public Builder clearCustomAnimations() {
            copyOnWrite();
            instance.clearCustomAnimations();
            return this;
        }

        public Builder removeCustomAnimations(int index) {
            copyOnWrite();
            instance.removeCustomAnimations(index);
            return this;
        }
    }

    @Override
    @SuppressWarnings({"unchecked"})
    protected final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new ai.vallavex.avatarkit.model.driveningress.v2.AvatarAnimations();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[] {
                        "bitField0_",
                        "frameIdle_",
                        "frameFallback_",
                        "customAnimations_",
                        CustomAnimation.class,
                };
                // Encoded field layout read by the lite runtime's schema
                String info =
                        "\u0000\u0003\u0000\u0001\u0001\u0003\u0003\u0000\u0001\u0000\u0001\u1009\u0000" +
                                "\u0002\u1009\u0001\u0003\u001b";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                com.google.protobuf.Parser<AvatarAnimations> parser = PARSER;
                if (parser == null) {
                    synchronized (AvatarAnimations.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<AvatarAnimations>(
                                            DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED: {
                return (byte) 1;
            }
            default:
                throw null;
        }
    }


    private static final AvatarAnimations DEFAULT_INSTANCE;

    static {
        AvatarAnimations defaultInstance = new AvatarAnimations();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(
                AvatarAnimations.class, defaultInstance);
    }

    public static AvatarAnimations getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<AvatarAnimations> PARSER;

    public static com.google.protobuf.Parser<AvatarAnimations> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
