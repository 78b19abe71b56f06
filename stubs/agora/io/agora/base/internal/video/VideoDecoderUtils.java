/* Stand-in for Agora RTC SDK's io.agora.base.internal.video.VideoDecoderUtils (engine is native, cannot load here). */
package io.agora.base.internal.video;

import android.media.MediaCodecInfo;

import java.util.Set;

final class VideoDecoderUtils {
    private VideoDecoderUtils() {}

    /** Software decoders only when allowed; for AV1 the dav1d switch allows them too. */
    static MediaCodecInfo findCodecForType(VideoCodecType type, boolean useGoogleDec, boolean useDav1d, Set<String> skip) {
        return CodecFinder.find(type, false, useGoogleDec || (type == VideoCodecType.AV1 && useDav1d), skip, false);
    }
}
