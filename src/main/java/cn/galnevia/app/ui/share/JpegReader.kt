/*
 * Reads a picked image's bytes through the content resolver and normalizes them with the trip
 * photo codec; any failure to open or read yields null.
 */
package cn.galnevia.app.ui.share

import android.content.Context
import android.net.Uri
import cn.galnevia.app.data.TripPhotoCodec

internal class JpegReader(
    private val context: Context,
    private val uri: Uri,
) {
    suspend operator fun invoke(): ByteArray? {
        // 读出所选图片的全部字节;打不开或读失败都当作 null,读到了再交给 normalize。
        val raw = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
            ?.let { TripPhotoCodec.normalize(it) }
        return raw
    }

}
