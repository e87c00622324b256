package ai.vallavex.avatarkit.model.driveningress.v2;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Getters return the default instance, never null, when unset; check hasShape or hasGs to tell
 * absence from an empty holder.
 */
public interface AvatarModelsOrBuilder extends
    MessageLiteOrBuilder {

    /**
     * <code>optional ResourceHolder shape = 1;</code>
     * @return Whether the shape field is set.
     */
    boolean hasShape();
    /**
     * <code>optional ResourceHolder shape = 1;</code>
     * @return The shape.
     */
    ResourceHolder getShape();

    /**
     * <code>optional ModelResourceHolder gs = 2;</code>
     * @return Whether the gs field is set.
     */
    boolean hasGs();
    /**
     * <code>optional ModelResourceHolder gs = 2;</code>
     * @return The gs.
     */
    ModelResourceHolder getGs();
}
