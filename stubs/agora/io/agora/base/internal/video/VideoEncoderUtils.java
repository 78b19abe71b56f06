/* Stand-in for Agora RTC SDK's io.agora.base.internal.video.VideoEncoderUtils (engine is native, cannot load here). */
package io.agora.base.internal.video;

import android.media.MediaCodecInfo;

import java.util.Set;

final class VideoEncoderUtils {
    private VideoEncoderUtils() {}

    static MediaCodecInfo findCodecForType(VideoCodecType type, boolean textureInput, boolean useGoogleEnc, Set<String> skip) {
        return CodecFinder.find(type, true, useGoogleEnc, skip, textureInput);
    }
}
