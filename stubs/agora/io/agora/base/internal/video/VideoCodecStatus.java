/* Stand-in for Agora RTC SDK's io.agora.base.internal.video.VideoCodecStatus (engine is native, cannot load here). */
package io.agora.base.internal.video;

enum VideoCodecStatus {
    OK,
    ERROR,
    FALLBACK_SOFTWARE
}
