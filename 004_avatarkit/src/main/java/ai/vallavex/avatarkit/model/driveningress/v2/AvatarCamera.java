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

public  final class AvatarCamera extends
    GeneratedMessageLite<
        AvatarCamera, AvatarCamera.Builder>
        implements AvatarCameraOrBuilder {
    private AvatarCamera() {
    }

    public static final int FOV_X_RADIANS_FIELD_NUMBER = 1;
    private float fovXRadians_;
    @Override
    public float getFovXRadians() {
        return fovXRadians_;
    }

    private void setFovXRadians(float value) {

        fovXRadians_ = value;
    }
    private void clearFovXRadians() {

        fovXRadians_ = 0F;
    }

    public static final int FOV_Y_RADIANS_FIELD_NUMBER = 2;
    private float fovYRadians_;
    @Override
    public float getFovYRadians() {
        return fovYRadians_;
    }

    private void setFovYRadians(float value) {

        fovYRadians_ = value;
    }
    private void clearFovYRadians() {

        fovYRadians_ = 0F;
    }

    public static final int ROTATION_FIELD_NUMBER = 3;
    private float rotation_;
    @Override
    public float getRotation() {
        return rotation_;
    }

    private void setRotation(float value) {

        rotation_ = value;
    }
    private void clearRotation() {

        rotation_ = 0F;
    }

    public static final int TRANSLATION_X_FIELD_NUMBER = 4;
    private float translationX_;
    @Override
    public float getTranslationX() {
        return translationX_;
    }

    private void setTranslationX(float value) {

        translationX_ = value;
    }
    private void clearTranslationX() {

        translationX_ = 0F;
    }

    public static final int TRANSLATION_Y_FIELD_NUMBER = 5;
    private float translationY_;
    @Override
    public float getTranslationY() {
        return translationY_;
    }

    private void setTranslationY(float value) {

        translationY_ = value;
    }
    private void clearTranslationY() {

        translationY_ = 0F;
    }

    public static final int TRANSLATION_Z_FIELD_NUMBER = 6;
    private float translationZ_;
    @Override
    public float getTranslationZ() {
        return translationZ_;
    }

    private void setTranslationZ(float value) {

        translationZ_ = value;
    }
    private void clearTranslationZ() {

        translationZ_ = 0F;
    }

    public static AvatarCamera parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static AvatarCamera parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static AvatarCamera parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static AvatarCamera parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static AvatarCamera parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static AvatarCamera parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static AvatarCamera parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static AvatarCamera parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static AvatarCamera parseDelimitedFrom(InputStream input)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static AvatarCamera parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static AvatarCamera parseFrom(CodedInputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static AvatarCamera parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(AvatarCamera prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    AvatarCamera, Builder>
            implements AvatarCameraOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }


        @Override
        public float getFovXRadians() {
            return instance.getFovXRadians();
        }
        public Builder setFovXRadians(float value) {
            copyOnWrite();
            instance.setFovXRadians(value);
            return this;
        }
        public Builder clearFovXRadians() {
            copyOnWrite();
            instance.clearFovXRadians();
            return this;
        }

        @Override
        public float getFovYRadians() {
            return instance.getFovYRadians();
        }
        public Builder setFovYRadians(float value) {
            copyOnWrite();
            instance.setFovYRadians(value);
            return this;
        }
        public Builder clearFovYRadians() {
            copyOnWrite();
            instance.clearFovYRadians();
            return this;
        }

        @Override
        public float getRotation() {
            return instance.getRotation();
        }
        public Builder setRotation(float value) {
            copyOnWrite();
            instance.setRotation(value);
            return this;
        }
        public Builder clearRotation() {
            copyOnWrite();
            instance.clearRotation();
            return this;
        }

        @Override
        public float getTranslationX() {
            return instance.getTranslationX();
        }
        public Builder setTranslationX(float value) {
            copyOnWrite();
            instance.setTranslationX(value);
            return this;
        }
        public Builder clearTranslationX() {
            copyOnWrite();
            instance.clearTranslationX();
            return this;
        }

        @Override
        public float getTranslationY() {
            return instance.getTranslationY();
        }
        public Builder setTranslationY(float value) {
            copyOnWrite();
            instance.setTranslationY(value);
            return this;
        }
        public Builder clearTranslationY() {
            copyOnWrite();
            instance.clearTranslationY();
            return this;
        }

        @Override
        public float getTranslationZ() {
            return instance.getTranslationZ();
        }
        public Builder setTranslationZ(float value) {
            copyOnWrite();
            instance.setTranslationZ(value);
            return this;
        }
        public Builder clearTranslationZ() {
            copyOnWrite();
            instance.clearTranslationZ();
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
                return new AvatarCamera();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[] {
                    "fovXRadians_",
                    "fovYRadians_",
                    "rotation_",
                    "translationX_",
                    "translationY_",
                    "translationZ_",
                };
                String info =
                    "\u0000\u0006\u0000\u0000\u0001\u0006\u0006\u0000\u0000\u0000\u0001\u0001\u0002" +
                    "\u0001\u0003\u0001\u0004\u0001\u0005\u0001\u0006\u0001";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<AvatarCamera> parser = PARSER;
                if (parser == null) {
                    synchronized (AvatarCamera.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<AvatarCamera>(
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


    private static final AvatarCamera DEFAULT_INSTANCE;
    static {
        AvatarCamera defaultInstance = new AvatarCamera();
        // New instances are implicitly immutable so no need to make
        // immutable.
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(
                AvatarCamera.class, defaultInstance);
    }

    public static AvatarCamera getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile Parser<AvatarCamera> PARSER;

    public static Parser<AvatarCamera> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
