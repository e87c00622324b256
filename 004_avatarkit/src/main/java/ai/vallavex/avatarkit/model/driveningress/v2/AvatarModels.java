package ai.vallavex.avatarkit.model.driveningress.v2;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public  final class AvatarModels extends
    GeneratedMessageLite<
        AvatarModels, AvatarModels.Builder>
        implements AvatarModelsOrBuilder {
    private AvatarModels() {
    }
    private int bitField0_;
    public static final int SHAPE_FIELD_NUMBER = 1;
    private ResourceHolder shape_;
    @Override
    public boolean hasShape() {
        return ((bitField0_ & 0x00000001) != 0);
    }
    @Override
    public ResourceHolder getShape() {
        return shape_ == null ? ResourceHolder.getDefaultInstance() : shape_;
    }
    private void setShape(ResourceHolder value) {
        value.getClass();
        shape_ = value;
        bitField0_ |= 0x00000001;
    }
    private void mergeShape(ResourceHolder value) {
        value.getClass();
        if (shape_ != null &&
            shape_ != ResourceHolder.getDefaultInstance()) {
            shape_ =
                    ResourceHolder.newBuilder(shape_).mergeFrom(value).buildPartial();
        } else {
            shape_ = value;
        }
        bitField0_ |= 0x00000001;
    }
    private void clearShape() {  shape_ = null;
        bitField0_ = (bitField0_ & ~0x00000001);
    }

    public static final int GS_FIELD_NUMBER = 2;
    private ModelResourceHolder gs_;
    @Override
    public boolean hasGs() {
        return ((bitField0_ & 0x00000002) != 0);
    }
    @Override
    public ModelResourceHolder getGs() {
        return gs_ == null ? ModelResourceHolder.getDefaultInstance() : gs_;
    }
    private void setGs(ModelResourceHolder value) {
        value.getClass();
        gs_ = value;
        bitField0_ |= 0x00000002;
    }
    private void mergeGs(ModelResourceHolder value) {
        value.getClass();
        if (gs_ != null &&
            gs_ != ModelResourceHolder.getDefaultInstance()) {
            gs_ =
                    ModelResourceHolder.newBuilder(gs_).mergeFrom(value).buildPartial();
        } else {
            gs_ = value;
        }
        bitField0_ |= 0x00000002;
    }
    private void clearGs() {  gs_ = null;
        bitField0_ = (bitField0_ & ~0x00000002);
    }

    public static AvatarModels parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static AvatarModels parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static AvatarModels parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static AvatarModels parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static AvatarModels parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static AvatarModels parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static AvatarModels parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static AvatarModels parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static AvatarModels parseDelimitedFrom(InputStream input)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static AvatarModels parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static AvatarModels parseFrom(CodedInputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static AvatarModels parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(AvatarModels prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    AvatarModels, Builder>
            implements AvatarModelsOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }


        /**
         * <code>optional ResourceHolder shape = 1;</code>
         */
        @Override
        public boolean hasShape() {
            return instance.hasShape();
        }
        /**
         * <code>optional ResourceHolder shape = 1;</code>
         */
        @Override
        public ResourceHolder getShape() {
            return instance.getShape();
        }
        /**
         * <code>optional ResourceHolder shape = 1;</code>
         */
        public Builder setShape(ResourceHolder value) {
            copyOnWrite();
            instance.setShape(value);
            return this;
        }
        /**
         * <code>optional ResourceHolder shape = 1;</code>
         */
        public Builder setShape(
                ResourceHolder.Builder builderForValue) {
            copyOnWrite();
            instance.setShape(builderForValue.build());
            return this;
        }
        /**
         * <code>optional ResourceHolder shape = 1;</code>
         */
        public Builder mergeShape(ResourceHolder value) {
            copyOnWrite();
            instance.mergeShape(value);
            return this;
        }
        /**
         * <code>optional ResourceHolder shape = 1;</code>
         */
        public Builder clearShape() {  copyOnWrite();
            instance.clearShape();
            return this;
        }

        /**
         * <code>optional ModelResourceHolder gs = 2;</code>
         */
        @Override
        public boolean hasGs() {
            return instance.hasGs();
        }
        /**
         * <code>optional ModelResourceHolder gs = 2;</code>
         */
        @Override
        public ModelResourceHolder getGs() {
            return instance.getGs();
        }
        /**
         * <code>optional ModelResourceHolder gs = 2;</code>
         */
        public Builder setGs(ModelResourceHolder value) {
            copyOnWrite();
            instance.setGs(value);
            return this;
        }
        /**
         * <code>optional ModelResourceHolder gs = 2;</code>
         */
        public Builder setGs(
                ModelResourceHolder.Builder builderForValue) {
            copyOnWrite();
            instance.setGs(builderForValue.build());
            return this;
        }
        /**
         * <code>optional ModelResourceHolder gs = 2;</code>
         */
        public Builder mergeGs(ModelResourceHolder value) {
            copyOnWrite();
            instance.mergeGs(value);
            return this;
        }
        /**
         * <code>optional ModelResourceHolder gs = 2;</code>
         */
        public Builder clearGs() {  copyOnWrite();
            instance.clearGs();
            return this;
        }

    }
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new AvatarModels();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[] {
                    "bitField0_",
                    "shape_",
                    "gs_",
                };
                String info =
                    "\u0000\u0002\u0000\u0001\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u1009\u0000" +
                    "\u0002\u1009\u0001";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<AvatarModels> parser = PARSER;
                if (parser == null) {
                    synchronized (AvatarModels.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<AvatarModels>(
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
        }
        throw null;
    }


    private static final AvatarModels DEFAULT_INSTANCE;
    static {
        AvatarModels defaultInstance = new AvatarModels();
        // New instances are implicitly immutable so no need to make
        // immutable.
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(
                AvatarModels.class, defaultInstance);
    }

    public static AvatarModels getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile Parser<AvatarModels> PARSER;

    public static Parser<AvatarModels> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
