/*
 * Read-only accessors shared by the message and its builder: two optional frame resources and an
 * indexed list of custom animations.
 */
package ai.vallavex.avatarkit.model.driveningress.v2;

import ai.vallavex.avatarkit.model.common.v1.CustomAnimation;

import java.util.List;

public interface AvatarAnimationsOrBuilder extends
        com.google.protobuf.MessageLiteOrBuilder {

    boolean hasFrameIdle();

    /**
     * Unset yields the default instance, never null; use hasFrameIdle.
     */
    ResourceHolder getFrameIdle();

    boolean hasFrameFallback();

    ResourceHolder getFrameFallback();

    List<CustomAnimation>
    getCustomAnimationsList();

    CustomAnimation getCustomAnimations(int index);

    int getCustomAnimationsCount();
}
