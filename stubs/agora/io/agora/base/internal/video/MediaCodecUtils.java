/* Stand-in for Agora RTC SDK's io.agora.base.internal.video.MediaCodecUtils (engine is native, cannot load here): colour formats and custom codec settings. */
package io.agora.base.internal.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

final class MediaCodecUtils {
    private MediaCodecUtils() {}

    static final int[] TEXTURE_COLOR_FORMATS = {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface};
    static final int[] DECODER_COLOR_FORMATS = {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible};

    static int[] encoderColorFormats(String codecName) {
        return new int[]{
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar};
    }

    /** The first of [wanted] that the codec supports, or null. */
    static Integer selectColorFormat(int[] wanted, MediaCodecInfo.CodecCapabilities caps) {
        if (caps == null || caps.colorFormats == null) return null;
        for (int w : wanted) for (int c : caps.colorFormats) if (w == c) return w;
        return null;
    }

    /** No codec is known here to want NV21 for YUV420SP. */
    static boolean yuv420spPreferNV21(String codecName) {
        return false;
    }

    /** ERROR for a codec's own failure (CodecException, IllegalStateException); a fall back to software for anything else. */
    static VideoCodecStatus isMediaCodecException(RuntimeException e) {
        return e instanceof MediaCodec.CodecException || e instanceof IllegalStateException
                ? VideoCodecStatus.ERROR : VideoCodecStatus.FALLBACK_SOFTWARE;
    }

    /** Sets each "key=integer" of [config] (';'-separated; "flags" excepted) on [format]. */
    static void applyCustomConfig(MediaFormat format, String config) {
        if (config == null) return;
        for (String part : config.split(";")) {
            String[] kv = part.split("=", 2);
            if (kv.length != 2 || kv[0].trim().isEmpty() || kv[0].trim().equals("flags")) continue;
            try {
                format.setInteger(kv[0].trim(), Integer.parseInt(kv[1].trim()));
            } catch (NumberFormatException ignored) {
                format.setString(kv[0].trim(), kv[1].trim());
            }
        }
    }

    /** The "flags=integer" of [config]; 0 without one. */
    static int applyCustomFlags(String config) {
        if (config == null) return 0;
        for (String part : config.split(";")) {
            String[] kv = part.split("=", 2);
            if (kv.length == 2 && kv[0].trim().equals("flags")) {
                try {
                    return Integer.parseInt(kv[1].trim());
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }
}
