/*
 * Converts arbitrary image bytes into an upright JPEG: it reads only the bounds, picks a
 * power-of-two sample size, decodes, applies EXIF orientation, scales exactly to the edge limit
 * and compresses. Intermediate bitmaps are recycled after compression. normalize is the sole entry
 * point and turns any failure, including decode errors, into null.
 */
package cn.galnevia.app.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

import kotlin.math.roundToInt

/** 头像上传前归一化 — 长边 512 JPEG + EXIF 旋正。 */
object AvatarCodec {

    private const val MAX_EDGE = 512
    private const val QUALITY = 88

    /**
     * Catching Throwable also covers OutOfMemoryError from large decodes.
     */
    fun normalize(raw: ByteArray): ByteArray? = try {
        normalizeUnsafe(raw)
    } catch (_: Throwable) { null }

    private fun normalizeUnsafe(raw: ByteArray): ByteArray? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        var sample = 1
        // Doubles while both halved edges stay at least 512. Example: 4000x3000 stops at sample 4
        // (1000x750), since 8 would give 500x375.
        while (bounds.outWidth / (sample * 2) >= MAX_EDGE && bounds.outHeight / (sample * 2) >= MAX_EDGE) {
            sample *= 2
        }

        val decoded = BitmapFactory.decodeByteArray(
            raw, 0, raw.size, BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: return null

        val orientation = exifOrientation(raw)
        // Orientation is applied before measuring, because 90 and 270 degree cases swap width and
        // height.
        val rotated = orient(decoded, orientation)
        // 长边超过 MAX_EDGE 时按比例缩小
        val longEdge = maxOf(rotated.width, rotated.height)
        val scaled = if (longEdge > MAX_EDGE) {
            // Example: 1000x750 gives f = 0.512 and 512x384; coerceAtLeast keeps very thin images
            // from reaching zero width.
            val f = MAX_EDGE.toFloat() / longEdge
            Bitmap.createScaledBitmap(
                rotated,
                (rotated.width * f).roundToInt().coerceAtLeast(1),
                (rotated.height * f).roundToInt().coerceAtLeast(1),
                true,
            )
        } else {
            rotated
        }

        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)
        // 回收所有临时 bitmap
        listOf(scaled, rotated, decoded).distinct().forEach { if (!it.isRecycled) it.recycle() }
        return out.toByteArray()
    }

    /**
     * Unreadable EXIF falls back to normal, so the image is kept unrotated rather than rejected.
     */
    private fun exifOrientation(raw: ByteArray): Int = try {
        ExifInterface(ByteArrayInputStream(raw))
            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    } catch (_: Throwable) { ExifInterface.ORIENTATION_NORMAL }

    /**
     * Transpose and transverse are a rotation followed by a horizontal mirror; unknown values and
     * a failing createBitmap both return the input bitmap unchanged.
     */
    private fun orient(bmp: Bitmap, orientation: Int): Bitmap {
        val m = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_NORMAL -> return bmp
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> m.postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> m.postScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> { m.postRotate(90f); m.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_90 -> m.postRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> { m.postRotate(270f); m.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_270 -> m.postRotate(270f)
            else -> return bmp
        }
        return try {
            Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
        } catch (_: Throwable) { bmp }
    }
}
