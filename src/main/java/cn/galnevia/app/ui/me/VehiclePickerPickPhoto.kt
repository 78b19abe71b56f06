/*
 * Reads a content Uri's bytes off the main thread and decodes them for cropping, then either sets
 * an error message or hands the bitmap on as the crop source.
 */
package cn.galnevia.app.ui.me

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.PhotoCodec

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickPhoto(
    context: Context,
    uri: Uri,
    photoError: MutableState<String?>,
    cropSource: MutableState<Bitmap?>,
) {
    // 读不到流或读取出错都按 null 处理,只有读到字节才去解码
    val bmp = withContext(Dispatchers.IO) {
        runCatching {
            // openInputStream may return null, which ?.use passes through without reading.
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull()?.let { PhotoCodec.decodeForCrop(it) }
    }
    if (bmp == null) {
        photoError.value = "这张图读不出来,换一张试试"
    } else {
        photoError.value = null
        // The bitmap stays here until applyCrop resets cropSource to null.
        cropSource.value = bmp
    }
}
