/* Stand-in for Agora RTC SDK's io.agora.base.internal.video.VideoCodecType (engine is native, cannot load here): video codecs and their MIME types. */
package io.agora.base.internal.video;

enum VideoCodecType {
    VP8("video/x-vnd.on2.vp8"),
    VP9("video/x-vnd.on2.vp9"),
    H264("video/avc"),
    H265("video/hevc"),
    AV1("video/av01");

    private final String mime;

    VideoCodecType(String mime) {
        this.mime = mime;
    }

    String mimeType() {
        return mime;
    }
}
