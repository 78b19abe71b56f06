/* Part of the stand-in for Agora RTC SDK's video internals (engine is native, cannot load here): picks a codec from Android's MediaCodecList. */
package io.agora.base.internal.video;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

final class CodecFinder {
    private CodecFinder() {}

    static boolean isSoftware(String name) {
        String n = name.toLowerCase();
        return n.startsWith("omx.google.") || n.startsWith("c2.android.") || n.startsWith("omx.sec.") && n.contains(".sw.");
    }

    /** The codec names listed (','-separated) under [key] in [params]. */
    static Set<String> names(Map<String, String> params, String key) {
        Set<String> out = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        String v = params == null ? null : params.get(key);
        if (v != null) for (String s : v.split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    static boolean flag(Map<String, String> params, String key) {
        String v = params == null ? null : params.get(key);
        return v != null && (v.equals("1") || v.equalsIgnoreCase("true"));
    }

    /** The first encoder or decoder for [type] that is neither skipped nor (unless allowed) software. */
    static MediaCodecInfo find(VideoCodecType type, boolean encoder, boolean allowSoftware, Set<String> skip,
                               boolean surface) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder() != encoder || skip.contains(info.getName())) continue;
            if (!allowSoftware && isSoftware(info.getName())) continue;
            for (String t : info.getSupportedTypes()) {
                if (!t.equalsIgnoreCase(type.mimeType())) continue;
                if (surface) {
                    Integer f = MediaCodecUtils.selectColorFormat(MediaCodecUtils.TEXTURE_COLOR_FORMATS,
                            info.getCapabilitiesForType(t));
                    if (f == null) break;
                }
                return info;
            }
        }
        return null;
    }
}
