/*
 * An immutable summary of one imported route that kotlinx.serialization can encode and decode.
 */
package cn.galnevia.app.ui.offroad

import cn.galnevia.app.data.RouteSurface
import kotlinx.serialization.Serializable

/**
 * checkedAt has a default value, so encoded data that lacks it still decodes.
 */
@Serializable
data class OffroadImportSummary(
    val id: String,
    val title: String,
    val surface: String,
    val importedAt: Long,
    val distanceM: Int,
    val thumbPolyline: String,
    val published: Boolean,
    /** 检测时间；未检测时为 null。 */
    val checkedAt: Long? = null,
) {
    /** 是否非铺装路段：未检测或路面不是铺装时为 true。 */
    val isOffroad: Boolean get() = checkedAt == null || surface != RouteSurface.Paved.api
}
