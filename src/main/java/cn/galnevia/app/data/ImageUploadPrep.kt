/*
 * Turns raw picked-image bytes into an upload-ready JPEG plus preview bitmap, or a typed failure.
 * A bounds-only decode checks readability and picks a power-of-two sample size. The sampled bitmap
 * is then rotated by its EXIF orientation, scaled with ImageUploadRules.targetSize, and re-encoded
 * at falling quality until it fits MAX_BYTES. prepareChecked passes each result through
 * DiagUpload.notePrep, and prepare reduces that result to the image or null.
 */
package cn.galnevia.app.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import cn.galnevia.app.diag.DiagUpload
import java.io.ByteArrayOutputStream

/**
 * Client-side preparation: orient + downscale to the per-purpose max long-side + re-encode JPEG under
 * [ImageUploadRules.MAX_BYTES].
 * No compression threshold: every picked image's bytes are re-encoded, which also strips EXIF/GPS.
 */
object ImageUploadPrep {

    const val TOO_LARGE = "图片太大,换一张试试"
    const val UNREADABLE = "这张图读不出来,换一张试试"

    /** prepared image, or null if unreadable / can't be shrunk under the byte cap. */
    fun prepare(raw: ByteArray, kind: ImageUploadKind): PreparedImage? =
        (prepareChecked(raw, kind) as? ImagePrepResult.Ok)?.image

    fun prepareChecked(raw: ByteArray, kind: ImageUploadKind): ImagePrepResult =
        DiagUpload.notePrep(prepareUnchecked(raw, kind))

    /**
     * Any exception thrown while decoding, rotating or compressing ends in getOrElse as an
     * UNREADABLE failure.
     */
    private fun prepareUnchecked(raw: ByteArray, kind: ImageUploadKind): ImagePrepResult = runCatching {
        val unreadable = ImagePrepResult.Bad(ImagePrepFailure.UNREADABLE)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
        // Non-positive bounds mean the header could not be parsed, so no pixels are decoded.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching unreadable

        var sample = 1
        // Doubles the sample while halving still stays at or above the cap; e.g. long side 4000
        // with cap 1600: 4000/2=2000 gives sample 2, then 4000/4=1000 stops, so the exact resize
        // happens below.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= kind.maxLongSide) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(raw, 0, raw.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return@runCatching unreadable

        val oriented = PhotoCodec.orient(decoded, PhotoCodec.exifOrientation(raw))
        val (w, h) = ImageUploadRules.targetSize(oriented.width, oriented.height, kind.maxLongSide)
        val scaled = if (w == oriented.width && h == oriented.height) oriented
            else Bitmap.createScaledBitmap(oriented, w, h, true)

        // re-encode JPEG; lower quality until under the byte cap
        var q = kind.jpegQuality
        var amplitude4xxBlocked = false
        // Four attempts at q, q-15, q-30 and q-45.
        repeat(4) {
            val out = ByteArrayOutputStream()
            val ok = scaled.compress(Bitmap.CompressFormat.JPEG, q, out)
            if (ok && out.size() <= ImageUploadRules.MAX_BYTES) {
                return@runCatching ImagePrepResult.Ok(PreparedImage(out.toByteArray(), scaled))
            }
            // Tells an encode that succeeded but stayed too big (TOO_LARGE) apart from compress
            // never succeeding (UNREADABLE).
            if (ok) amplitude4xxBlocked = true
            q -= 15
        }
        ImagePrepResult.Bad(
            if (amplitude4xxBlocked) ImagePrepFailure.TOO_LARGE else ImagePrepFailure.UNREADABLE
        )
    }.getOrElse { ImagePrepResult.Bad(ImagePrepFailure.UNREADABLE) }
}
