/* Stand-in for Agora RTC SDK's io.agora.base.internal.video.VideoEncoder (engine is native, cannot load here). */
package io.agora.base.internal.video;

interface VideoEncoder {
    /** How an encoder follows bitrate changes. */
    class EncoderStyle {
        final int bitrateAdjustment;
        final boolean isNeedResetWhenDownBps;

        EncoderStyle(int bitrateAdjustment, boolean isNeedResetWhenDownBps) {
            this.bitrateAdjustment = bitrateAdjustment;
            this.isNeedResetWhenDownBps = isNeedResetWhenDownBps;
        }
    }
}
