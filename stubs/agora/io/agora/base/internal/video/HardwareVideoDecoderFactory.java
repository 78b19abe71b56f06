/* Stand-in for Agora RTC SDK's io.agora.base.internal.video.HardwareVideoDecoderFactory (engine is native, cannot load here). */
package io.agora.base.internal.video;

import java.util.Map;
import java.util.Set;

final class HardwareVideoDecoderFactory {
    private HardwareVideoDecoderFactory() {}

    /** Whether software (Google) decoders may be used: "use_google_dec" = 1. */
    static boolean parseGoogleDec(Map<String, String> params) {
        return CodecFinder.flag(params, "use_google_dec");
    }

    /** Whether the software AV1 (dav1d) decoder may be used: "use_google_dav1d_dec" = 1. */
    static boolean parseGoogleDav1dDec(Map<String, String> params) {
        return CodecFinder.flag(params, "use_google_dav1d_dec");
    }

    /** Decoders not to use: "skip_codec_names", ','-separated. */
    static Set<String> parseSkipCodecByName(Map<String, String> params) {
        return CodecFinder.names(params, "skip_codec_names");
    }
}
