/* Stand-in for Agora RTC SDK's io.agora.base.internal.video.HardwareVideoEncoderFactory (engine is native, cannot load here). */
package io.agora.base.internal.video;

import android.media.MediaCodecInfo;

import java.util.Map;
import java.util.Set;

final class HardwareVideoEncoderFactory {
    private HardwareVideoEncoderFactory() {}

    /** Whether software (Google) encoders may be used: "use_google_enc" = 1. */
    static boolean parseGoogleEnc(Map<String, String> params) {
        return CodecFinder.flag(params, "use_google_enc");
    }

    /** Encoders not to use: "skip_codec_names", ','-separated. */
    static Set<String> parseSkipCodecByName(Map<String, String> params) {
        return CodecFinder.names(params, "skip_codec_names");
    }

    static boolean isH264HighProfileSupported(boolean encoder, MediaCodecInfo info) {
        if (info == null) return false;
        try {
            for (MediaCodecInfo.CodecProfileLevel p : info.getCapabilitiesForType(VideoCodecType.H264.mimeType()).profileLevels) {
                if (p.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh) return true;
            }
        } catch (IllegalArgumentException e) {
            return false;
        }
        return false;
    }
}
