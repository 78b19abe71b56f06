package cn.galnevia.app.data

import kotlin.math.roundToInt

/**
 * Pure local validation rules for the direct image-upload flow (no Android deps — unit-testable).
 */
object ImageUploadRules {

    /** Uploaded byte cap. */
    const val MAX_BYTES = 5_800_000

    /** Route photo cap. */
    const val ROUTE_PHOTO_MAX = 3

    /**
     * Downscale (keeping aspect) so the long side is `<= maxLongSide`; never upscale.
     */
    fun targetSize(width: Int, height: Int, maxLongSide: Int): Pair<Int, Int> {
        val longSide = maxOf(width, height)
        // The longSide <= 0 check avoids dividing by zero. Sizes already within the limit are
        // returned unchanged.
        if (longSide <= maxLongSide || longSide <= 0) return width to height
        val scale = maxLongSide.toDouble() / longSide
        // 4000x3000 at 1600 gives scale 0.4, so 1600x1200. maxOf(1, …) keeps a very thin side from
        // rounding to 0.
        return maxOf(1, (width * scale).roundToInt()) to maxOf(1, (height * scale).roundToInt())
    }

    /** Map an HTTP status (+ server message) to a user-facing Chinese failure. null = network error. */
    fun failure(status: Int?, serverText: String?, code: String? = null): ImageUploadFailure {
        // Null or blank server text falls back to the per-status default message.
        val text = serverText.orEmpty().trim()
        return when (status) {
            null -> ImageUploadFailure("网络不给力,请检查网络后重试", true, false, null, true)
            401 -> ImageUploadFailure(
                text.ifEmpty { "请先登录" },
                retryable = true,
                needLogin = true,
                code = code,
                status = status
            )
            400 -> fallbackFailure(text, code, status, "这张图片不能用,换一张试试", retryable = false)
            403 -> fallbackFailure(text, code, status, "暂时不能上传", retryable = false)
            413 -> fallbackFailure(text, code, status, "图片太大了,换一张试试", retryable = false)
            422 -> fallbackFailure(text, code, status, "图片未通过审核", retryable = false)
            429 -> fallbackFailure(text, code, status, "今天上传次数用完了", retryable = false)
            // Of these statuses, only 503 and unlisted ones are retryable. The slot's catch-all -1
            // lands in else.
            503 -> fallbackFailure(text, code, status, "图片审核暂时不可用,稍后再试", retryable = true)
            else -> fallbackFailure(text, code, status, "上传失败,请重试", retryable = true)
        }
    }

    private fun fallbackFailure(
        text: String,
        code: String?,
        status: Int?,
        fallback: String,
        retryable: Boolean
    ) = ImageUploadFailure(
        text.ifEmpty { fallback },
        retryable = retryable,
        code = code,
        status = status
    )
}
