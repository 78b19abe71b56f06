package io.agora.base.internal.video;

/**
 * Queried on the texture's handler thread for every frame. The defaults describe a rear,
 * non-Camera1 source with orientation 0.
 */
public interface VideoFrameExtraInfoProvider {
    // Rotation of the frame.
    int getFrameRotation();
    // Whether frame is from the front camera.
    default boolean isFrontCamera() {
        return false;
    }
    // Whether frame is from the Camera1.
    default boolean isCamera1() {
        return false;
    }
    // Camera native orientation
    default int getCameraNativeOrientation() {
        return 0;
    }

    /**
     * Passed to native unchanged; null means none.
     */
    default Object getVideoFrameMetaInfo() {
        return null;
    }
}
