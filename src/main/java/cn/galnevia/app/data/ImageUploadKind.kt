package cn.galnevia.app.data

/** 图片上传场景：[wire] 为 multipart `kind` 字段值，[maxLongSide]/[jpegQuality] 为长边上限与 JPEG 质量。 */
enum class ImageUploadKind(val wire: String, val maxLongSide: Int, val jpegQuality: Int) {
    /**
     * wire is sent verbatim as the multipart kind value.
     */
    CLUB_BADGE("club_badge", 1024, 85),
    CLUB_QR("club_qr", 2000, 92),
    ROUTE_COVER("route_cover", 2400, 85),
    AVATAR("avatar", 1024, 88),
}
