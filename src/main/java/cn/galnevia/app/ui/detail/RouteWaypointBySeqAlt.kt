/*
 * Orders route waypoints by seq only, giving ascending order when used for sorting.
 */
package cn.galnevia.app.ui.detail

import cn.galnevia.app.data.RouteWaypoint

/** 路点按 seq 升序排序。 */
internal class RouteWaypointBySeqAlt : Comparator<RouteWaypoint> {
    override fun compare(a: RouteWaypoint, b: RouteWaypoint) = compareValues(a.seq, b.seq)
}
