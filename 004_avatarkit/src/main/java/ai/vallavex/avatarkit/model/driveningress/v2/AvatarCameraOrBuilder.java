package ai.vallavex.avatarkit.model.driveningress.v2;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Shared by AvatarCamera and its Builder. These floats have no has-methods, so an unset field
 * reads as 0 and cannot be told apart from an explicit 0.
 */
public interface AvatarCameraOrBuilder extends
    MessageLiteOrBuilder {

    /**
     * <code>float fov_x_radians = 1;</code>
     * @return The fovXRadians.
     */
    float getFovXRadians();

    /**
     * <code>float fov_y_radians = 2;</code>
     * @return The fovYRadians.
     */
    float getFovYRadians();

    /**
     * <code>float rotation = 3;</code>
     * @return The rotation.
     */
    float getRotation();

    /**
     * <code>float translation_x = 4;</code>
     * @return The translationX.
     */
    float getTranslationX();

    /**
     * <code>float translation_y = 5;</code>
     * @return The translationY.
     */
    float getTranslationY();

    /**
     * <code>float translation_z = 6;</code>
     * @return The translationZ.
     */
    float getTranslationZ();
}
