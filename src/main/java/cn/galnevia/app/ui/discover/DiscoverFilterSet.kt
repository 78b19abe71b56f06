package cn.galnevia.app.ui.discover

import cn.galnevia.app.data.Difficulty
import cn.galnevia.app.data.SurfaceFilter

/** 发现页的筛选状态 */
data class DiscoverFilterSet(
    val sort: RouteSort = RouteSort.hot,
    val difficulty: Difficulty? = null,
    val distance: DistanceBand = DistanceBand.any,
    val duration: DurationBand = DurationBand.any,
    val vehicle: String? = null,
    val curvy: Boolean = false,
    val surface: SurfaceFilter = SurfaceFilter.Any,
) {
    /** 排序不是默认（hot） */
    val sortIsManual: Boolean get() = sort != RouteSort.hot
    /** 弯多或铺装任一已设 */
    val conditionActive: Boolean get() = curvy || surface != SurfaceFilter.Any
    /** 除排序外任一维偏离默认 */
    val hasNarrowing: Boolean get() =
        difficulty != null || distance != DistanceBand.any || duration != DurationBand.any ||
            vehicle != null || conditionActive
    /** 激活维数（排序非默认也计入） */
    val activeCount: Int get() =
        listOf(difficulty != null, distance != DistanceBand.any, duration != DurationBand.any,
            vehicle != null, conditionActive, sortIsManual).count { it }
}
