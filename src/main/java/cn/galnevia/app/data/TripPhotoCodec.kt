/*
 * The image is decoded twice, first for bounds only to pick a sample size, then for pixels. The
 * result is rotated, scaled when fitLongEdge asks for it, and compressed, and any exception along
 * the way yields null.
 */
package cn.galnevia.app.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream

/**
 * 行程照片入库前的规整:抽样解码、按 EXIF 扶正、长边压到 [TripPhotoRules.MAX_EDGE_PX]、
 * 重新编码 JPEG(同时去掉 EXIF/GPS)。
 */
object TripPhotoCodec {
    /** 规整后的 JPEG;不是可解码的图时为 null。 */
    fun normalize(raw: ByteArray): ByteArray? = runCatching {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(raw, 0, raw.size, o)
        // A bounds-only decode allocates no pixels, and for data that is not an image it leaves
        // the width or height non-positive.
        if (o.outWidth <= 0 || o.outHeight <= 0) return null
        val decoded = BitmapFactory.decodeByteArray(raw, 0, raw.size, BitmapFactory.Options().apply {
            inSampleSize = TripPhotoRules.sampleSize(o.outWidth, o.outHeight)
        }) ?: return null
        val upright = PhotoCodec.orient(decoded, PhotoCodec.exifOrientation(raw))
        val (w, h) = TripPhotoRules.fitLongEdge(upright.width, upright.height)
        // When fitLongEdge returns the current size, no extra bitmap is made.
        val sized = if (w == upright.width && h == upright.height) upright
            else Bitmap.createScaledBitmap(upright, w, h, true)
        val out = ByteArrayOutputStream()
        if (!sized.compress(Bitmap.CompressFormat.JPEG, TripPhotoRules.JPEG_QUALITY, out)) return null
        out.toByteArray()
    }.getOrNull()
}
