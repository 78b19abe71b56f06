/*
 * Turns picked photos into upload-ready JPEG bytes. Images are first read for bounds only, then
 * decoded with a power-of-two sample size and turned upright from the EXIF orientation. A crop
 * rectangle in bitmap pixels is drawn into a fixed-size canvas and compressed.
 * stripMetadataSegments works on raw JPEG bytes instead, walking the marker segments and copying
 * all but the metadata ones.
 */
package cn.galnevia.app.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * 照片编解码:按尺寸降采样解码、按 EXIF 扶正、裁切渲染成 JPEG、剥掉元数据段。
 */
object PhotoCodec {
    /** 裁切界面用的解码长边上限。 */
    private const val CROP_EDGE_PX = 2048
    /** 头像边长。 */
    private const val AVATAR_PX = 512
    /** 车照长边。 */
    private const val COVER_EDGE_PX = 1600
    private const val JPEG_QUALITY = 88

    /** 解码 [file],长边降采样到不小于 [maxPx] 的最小 2 的幂步长;读不出为 null。 */
    fun decodeSampled(file: File, maxPx: Int): Bitmap? = runCatching {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, o)
        // A bounds pass that yields no size means the file is not decodable, so this returns null
        // before allocating pixels.
        if (o.outWidth <= 0 || o.outHeight <= 0) return null
        BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply {
            inSampleSize = sampleFor(o.outWidth, o.outHeight, maxPx)
        })
    }.getOrNull()

    /** 解码选中的图给裁切界面:降采样后按 EXIF 扶正。 */
    fun decodeForCrop(bytes: ByteArray): Bitmap? = runCatching {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
        if (o.outWidth <= 0 || o.outHeight <= 0) return null
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply {
            inSampleSize = sampleFor(o.outWidth, o.outHeight, CROP_EDGE_PX)
        }) ?: return null
        // Orientation is read from the original bytes because the decoded bitmap carries no EXIF.
        orient(bmp, exifOrientation(bytes))
    }.getOrNull()

    /** JPEG 的 EXIF 方向;读不到为 [ExifInterface.ORIENTATION_NORMAL]。 */
    fun exifOrientation(raw: ByteArray): Int = runCatching {
        // Any parse failure, including non-JPEG input, gives ORIENTATION_NORMAL.
        ExifInterface(ByteArrayInputStream(raw))
            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)

    /** 按 EXIF 方向把位图转正;方向正常时原样返回。 */
    fun orient(bmp: Bitmap, orientation: Int): Bitmap {
        val m = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> m.setRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> m.setScale(1f, -1f)
            // Transpose and transverse combine a quarter turn with a horizontal mirror.
            ExifInterface.ORIENTATION_TRANSPOSE -> { m.setRotate(90f); m.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_90 -> m.setRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> { m.setRotate(-90f); m.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_270 -> m.setRotate(-90f)
            else -> return bmp
        }
        // The caller keeps bmp, because this method never recycles it.
        return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
    }

    /** [src] 的 [crop] 区域渲染成 [AVATAR_PX] 见方的 JPEG。 */
    fun renderSquare(src: Bitmap, crop: RectF): ByteArray? = render(src, crop, AVATAR_PX, AVATAR_PX)

    /** [src] 的 [rect] 区域按原比例渲染成长边不超过 [COVER_EDGE_PX] 的 JPEG。 */
    fun renderCrop(src: Bitmap, rect: RectF): ByteArray? {
        val w = rect.width(); val h = rect.height()
        if (w <= 0f || h <= 0f) return null
        // Only ever shrinks: a 3200×1800 crop scales by 0.5 to 1600×900, while an 800×600 crop
        // stays 800×600.
        val scale = minOf(1f, COVER_EDGE_PX / maxOf(w, h))
        return render(src, rect, maxOf(1, (w * scale).toInt()), maxOf(1, (h * scale).toInt()))
    }

    private fun render(src: Bitmap, crop: RectF, outW: Int, outH: Int): ByteArray? = runCatching {
        // The crop is truncated to whole pixels and clamped to the bitmap, so a rectangle hanging
        // off the edge is trimmed instead of failing.
        val clip = Rect(
            crop.left.toInt().coerceIn(0, src.width), crop.top.toInt().coerceIn(0, src.height),
            crop.right.toInt().coerceIn(0, src.width), crop.bottom.toInt().coerceIn(0, src.height),
        )
        if (clip.width() <= 0 || clip.height() <= 0) return null
        val out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(src, clip, Rect(0, 0, outW, outH), Paint(Paint.FILTER_BITMAP_FLAG))
        val bytes = ByteArrayOutputStream().use { s ->
            if (!out.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, s)) return null
            s.toByteArray()
        }
        out.recycle()
        bytes
    }.getOrNull()

    /**
     * 去掉 JPEG 的 APP1–APP15 与 COM 段(EXIF/GPS/XMP 等),其余字节原样保留。
     * 不是 JPEG 或段结构读不通时为 null。
     */
    fun stripMetadataSegments(raw: ByteArray): ByteArray? {
        // Needs at least four bytes that begin with the SOI marker.
        if (raw.size < 4 || u(raw, 0) != 0xFF || u(raw, 1) != 0xD8) return null
        val out = ByteArrayOutputStream(raw.size)
        out.write(raw, 0, 2)
        var i = 2
        while (i + 4 <= raw.size) {
            if (u(raw, i) != 0xFF) return null
            val marker = u(raw, i + 1)
            // Start of scan: the entropy-coded data and everything after it is kept whole.
            if (marker == 0xDA) { out.write(raw, i, raw.size - i); return out.toByteArray() }
            // The big-endian length counts its own two bytes but not the marker, hence the 2 + len
            // step: FF E1 00 10 spans 18 bytes.
            val len = (u(raw, i + 2) shl 8) or u(raw, i + 3)
            // A length below 2 or one running past the end means the segment chain is broken.
            if (len < 2 || i + 2 + len > raw.size) return null
            // APP1 through APP15 and COM are dropped, while APP0 and every other segment are
            // copied.
            val drop = marker in 0xE1..0xEF || marker == 0xFE
            if (!drop) out.write(raw, i, 2 + len)
            i += 2 + len
        }
        // Running out of bytes before a start of scan counts as malformed.
        return null
    }

    private fun u(b: ByteArray, i: Int): Int = b[i].toInt() and 0xFF

    private fun sampleFor(w: Int, h: Int, maxPx: Int): Int {
        var s = 1
        // The step keeps doubling while half the long edge would still reach maxPx. For example,
        // 5000 px with maxPx 2048 gives 2 and decodes at 2500 px.
        while (maxOf(w, h) / (s * 2) >= maxPx) s *= 2
        return s
    }
}
