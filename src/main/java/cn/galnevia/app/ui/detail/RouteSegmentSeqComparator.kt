/*
 * Orders RouteSegment values by ascending seq, using compareValues, which sorts null first.
 */
package cn.galnevia.app.ui.detail

import cn.galnevia.app.data.RouteSegment

/** 按路段顺序(seq)比较/排序 RouteSegment。 */
private class RouteSegmentSeqComparator : Comparator<RouteSegment> {
    override fun compare(first: RouteSegment, second: RouteSegment): Int = compareValues(first.seq, second.seq)
}
