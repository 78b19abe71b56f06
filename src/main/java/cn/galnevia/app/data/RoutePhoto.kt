package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * Route photo with optional pixel geometry, used to pick a display aspect ratio.
 */
@Serializable
data class RoutePhoto(
    val url: String,
    val width: Int = 0,
    val height: Int = 0,
) {
    /**
     * Aspect is clamped between 3:4 and 16:9; e.g. 4000x1000 displays at 16:9.
     */
    fun getDisplayAspect(): Float =
        if (width > 0 && height > 0) {
            (width.toFloat() / height.toFloat()).coerceIn(0.75f, 16f / 9f)
        } else {
            4f / 3f
        }
}
