package cn.galnevia.app.data

/**
 * 上传图片返回的极简信息。
 */
data class UploadedImage(
    val id: String,
    val url: String,
    val width: Int = 0,
    val height: Int = 0,
)
