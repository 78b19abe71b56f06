package cn.galnevia.app.data

import android.graphics.Bitmap

/** 一张图：JPEG 字节 + 用于预览的 Bitmap。 */
class PreparedImage(
    val jpeg: ByteArray,
    val preview: Bitmap,
)
