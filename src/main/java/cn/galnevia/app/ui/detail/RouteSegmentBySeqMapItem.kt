package cn.galnevia.app.ui.detail

import cn.galnevia.app.data.RouteSegment

/** 路线 segments 按 seq 升序排序。 */
internal class RouteSegmentBySeqMapItem : Comparator<RouteSegment> {
    /**
     * Equal seq gives 0, so a stable sort keeps ties in order.
     */
    override fun compare(a: RouteSegment, b: RouteSegment) = compareValues(a.seq, b.seq)
}
