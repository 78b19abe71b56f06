/* Stand-in for Agora RTC SDK's io.agora.base.internal.video.BitrateAdjusterHelper (engine is native, cannot load here). */
package io.agora.base.internal.video;

final class BitrateAdjusterHelper {
    /** No bitrate adjustment (0) and no reset on a lower bitrate: the stand-in knows no codec quirks. */
    static VideoEncoder.EncoderStyle getEncoderStyle(String videoCodec, String mimeType, boolean useSurface) {
        return new VideoEncoder.EncoderStyle(0, false);
    }
}
