/*
 * Holds the discover page's hand-picked region, its filters and a fallback province. From these it
 * derives the request parameters, the chip labels and the picker's preselection. After each
 * response, settle updates the fallback province, which later flat requests use as their region
 * when no region was picked by hand.
 */
package cn.galnevia.app.ui.discover

import cn.galnevia.app.data.DiscoverLocal
import cn.galnevia.app.data.Region

/**
 * 发现页筛选状态：地区选择、筛选集与省兜底。
 * 角标由筛选集（filters/regionPicked）决定，省兜底 local 不进角标。
 */
data class DiscoverQuery(
    /** 是否手选过地区。未选时跟当前省。 */
    val regionPicked: Boolean = false,
    /** 手选的地区（regionPicked 时有效；region=null 表示全部地区）。 */
    val region: Region? = null,
    val filters: DiscoverFilterSet = DiscoverFilterSet(),
    /** 分层列表落地的默认省（手选过地区不用它）。 */
    val local: DiscoverLocal? = null,
) {
    /** 手选过地区 / 手动排序即非默认。 */
    val isDefault: Boolean get() = !regionPicked && !filters.sortIsManual

    /** 默认态或按距离排序时需要定位原点。 */
    val wantsOrigin: Boolean get() = isDefault || filters.sort == RouteSort.near

    /** 由当前查询态算该拉的接口参数。默认态有原点时走分层请求。 */
    fun request(hasOrigin: Boolean): DiscoverRequest = if (isDefault) {
        // In the default state, a known origin asks for the layered local list. Without an origin
        // it falls back to a flat hot-sorted request with no region.
        if (hasOrigin) {
            DiscoverRequest("local", null, true, true)
        } else {
            DiscoverRequest(RouteSort.hot.api, null, false, false)
        }
    } else {
        // Example: with sort near, no region picked, a fallback province set and an origin known,
        // this gives near's api value, the province's regionId, useOrigin true and layered false.
        DiscoverRequest(
            sort = filters.sort.api,
            regionId = if (regionPicked) region?.id else local?.regionId,
            useOrigin = filters.sort == RouteSort.near && hasOrigin,
            layered = false,
        )
    }

    /** 当前生效地区名：手选>省兜底>全部地区。 */
    val regionLabel: String
        get() = if (regionPicked) region?.name ?: "全部地区" else local?.regionName ?: "全部地区"

    /** 地区胶囊文字：首帧未手选且无省兜底时显示「定位中」。 */
    fun regionChip(firstPending: Boolean): String =
        if (firstPending && !regionPicked && local == null) "定位中" else regionLabel

    /** 地区是否手动：仅手选了具体地区才算；省兜底不算。 */
    val regionIsManual: Boolean get() = regionPicked && region != null

    /**
     * Picking "all regions" by hand also counts here, unlike regionIsManual.
     */
    val hasFilter: Boolean get() = regionPicked || filters.activeCount > 0

    /** 地区选择器的预选：手选地区，否则用省兜底。 */
    val pickerSelection: Region? get() = if (regionPicked) region else {
        // 省兜底伪 Region：id 用 regionId
        local?.let { Region(it.regionId, it.regionId, it.regionName, "province") }
    }

    /** 选定地区：选了具体地区或已有省兜底时记为手选。 */
    fun pickRegion(r: Region?): DiscoverQuery = copy(regionPicked = r != null || local != null, region = r)

    /** 重置=地区+全部筛选（含排序）；省兜底 local 保留。 */
    fun reset(): DiscoverQuery = copy(regionPicked = false, region = null, filters = DiscoverFilterSet())

    /** 请求返回后的地区确认：分层请求落 responseLocal；默认态的 flat 请求清掉 local。 */
    fun settle(request: DiscoverRequest, responseLocal: DiscoverLocal?): DiscoverQuery = when {
        // A layered response carries the province to fall back on. A flat request made in the
        // default state clears the fallback.
        request.layered -> copy(local = responseLocal)
        isDefault -> copy(local = null)
        else -> this
    }

    /**
     * needLocate only locates when an origin is wanted. With rejudge it always locates; for near
     * it locates only when there is no origin; for other sorts it locates only until judged.
     */
    companion object {
        const val ALL_REGIONS = "全部地区"
        const val LOCATING = "定位中"

        /** 是否该在本次请求前定位：near 要原点、其它排序要省兜底；rejudge 时总是定位。 */
        fun needLocate(wantsOrigin: Boolean, near: Boolean, rejudge: Boolean, hasOrigin: Boolean, judged: Boolean): Boolean =
            wantsOrigin && (if (rejudge) true else if (near) !hasOrigin else !judged)
    }
}
