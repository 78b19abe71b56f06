package cn.galnevia.app.ui.map

import cn.galnevia.app.data.Endpoints
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.TrackMath
import cn.galnevia.app.ui.discover.DiscoverCardCopy
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Pure layout and fetch decisions for the Home map, free of any map or UI types.
 *
 * The caller measures and places the map markers, then asks these functions:
 *
 *  - the bubble / cluster / card wording (replicate first, else distance);
 *  - when the view should refetch, and up to which zoom pins are clustered;
 *  - which zoom fits the anchors into the free viewport band;
 *  - which pins survive de-overlap: the selected bubble first, then further bubbles in rank
 *    order, the rest as dots; and which count clusters fit.
 */
object HomeRoutesRule {

    // -- limits ----------------------------------------------------------------

    /** Padding kept around placed bubbles and clusters, in pixels. */
    const val BUBBLE_GAP = 4.0f

    /** Longest bubble name, in code points, ellipsis included. */
    const val BUBBLE_NAME_MAX = 9

    /** Longest cluster name, in code points, ellipsis included. */
    const val CLUSTER_NAME_MAX = 6

    /**
     * With [isCluster], zooms below 10 cluster, and a tap goes to 11.
     */
    const val DEFAULT_CLUSTER_MAX_ZOOM = 9

    /** How far, in pixels, a dot must stay clear of an avoided box. */
    const val DOT_CLEARANCE = 7.0f

    const val FETCH_LIMIT = 30

    /** Default gradient stop count for [gradientIndexes]. */
    const val GRADIENT_STOPS = 12

    /** Default number of bubbles [pickBubbles] places. */
    const val MAX_BUBBLES = 5

    const val ME_MOVED_M = 2000.0

    const val NEAR_ME_KM = 2.0

    /** Distance, in pixels, of the edge tail positions from the bubble's sides. */
    const val TAIL_EDGE_INSET = 20.0f

    // -- wording -------------------------------------------------------------

    /** The name shown inside a bubble: the trimmed [name], else [title], shortened to [BUBBLE_NAME_MAX]. */
    fun bubbleName(name: String?, title: String): String =
        truncated((name ?: "").trim().ifEmpty { title }, BUBBLE_NAME_MAX)

    /** The bubble meta line: the replicate text, else the distance. */
    fun bubbleSub(replicates: Int, distanceM: Int): String =
        DiscoverCardCopy.replicate(replicates) ?: Fmt.km(distanceM)

    /** A cluster's place name, shortened to [CLUSTER_NAME_MAX] code points. */
    fun clusterName(name: String): String = truncated(name, CLUSTER_NAME_MAX)

    /** Cuts [s] to [max] code points, the last one replaced by an ellipsis. */
    private fun truncated(s: String, max: Int): String =
        if (s.codePointCount(0, s.length) <= max) s else s.substring(0, s.offsetByCodePoints(0, max - 1)) + "…"

    /** The nearby-cards panel heading. */
    fun cardsLabel(fromMe: Boolean, count: Int): String =
        "${if (fromMe) "附近路线" else "这片区域"} · $count 条"

    /** A row's metrics — total distance, duration, and the distance away when known. */
    fun cardMetrics(distanceM: Int, durationS: Int, awayKm: Double?): String =
        buildList {
            add(Fmt.km(distanceM))
            add(Fmt.duration(durationS))
            // An unknown or unformattable distance away leaves the line at two parts.
            DiscoverCardCopy.away(awayKm)?.let { add(it) }
        }.joinToString(" · ")

    // -- fetch decisions -------------------------------------------------------

    /** Round a coordinate to two decimal places (half up). */
    fun roundedCenter(v: Double): Double = Math.round(v * 100) / 100.0

    /** Refetch only when the center moved more than this fraction of the span. */
    const val MOVE_FRACTION = 0.3

    /**
     * Skip when the center moved no more than [MOVE_FRACTION] of the span on both axes since the
     * last fetch; otherwise throttle.
     */
    fun fetchDecision(
        lastLat: Double?,
        lastLon: Double?,
        lastAtMs: Long?,
        lat: Double,
        lon: Double,
        spanLat: Double,
        spanLon: Double,
        nowMs: Long,
    ): FetchDecision {
        // Both axes must move more than the fraction before a refetch is considered; a move of
        // exactly the fraction still skips. Example: span 0.1 means a move of 0.03 skips and 0.031
        // goes on to the throttle. The negated `>` also skips when a difference is NaN. Without a
        // previous center this always reaches the throttle, which may still return Wait.
        if (lastLat != null && lastLon != null &&
            !(abs(lat - lastLat) > spanLat * MOVE_FRACTION) &&
            !(abs(lon - lastLon) > spanLon * MOVE_FRACTION)
        ) return FetchDecision.Skip
        return throttle(lastAtMs, nowMs)
    }

    /** Pins are clustered up to and including [maxZoom], by whole zoom level. */
    fun isCluster(zoom: Double, maxZoom: Int): Boolean = floor(zoom) <= maxZoom

    /** The zoom a cluster tap goes to: two levels past [maxZoom], at most [FIT_MAX_ZOOM]. */
    fun clusterTapZoom(maxZoom: Int): Double = min((maxZoom + 2).toDouble(), FIT_MAX_ZOOM)

    const val FIT_NEAREST = 5

    /** The deepest zoom a fit or a cluster tap may reach. */
    const val FIT_MAX_ZOOM = 14.0

    // -- cluster summary ---------------------------------------------------------

    /** One source cluster: its name, point count, and where it sits. */
    data class ClusterIn(val name: String, val count: Int, val lat: Double, val lon: Double)

    /** The point total of the clusters inside the view, and the name of the one with the most points. */
    data class ClusterSummary(val total: Int, val topName: String?)

    /**
     * Summarise the clusters inside the viewport: their counts are summed, and the name is the
     * in-view cluster with the most points (the first one on a tie).
     */
    fun clusterSummary(items: List<ClusterIn>, view: GeoBox): ClusterSummary {
        var total = 0
        var topCount = -1
        var topName: String? = null
        for (c in items) {
            if (!view.contains(c.lat, c.lon)) continue
            total += c.count
            // Strict `>` keeps the first on a tie. Starting at -1 lets a zero-count cluster still
            // supply the name. With nothing in view the total is 0 and the name is null.
            if (c.count > topCount) {
                topCount = c.count
                topName = c.name
            }
        }
        return ClusterSummary(total, topName)
    }

    // -- geometry ----------------------------------------------------------------

    /** An axis-aligned box in screen pixels, y measured downward from the top. */
    data class Box(val left: Float, val top: Float, val right: Float, val bottom: Float) {
        val height: Float get() = bottom - top
        /**
         * Strict comparisons: boxes that only share an edge do not intersect.
         */
        fun intersects(o: Box): Boolean = left < o.right && o.left < right && top < o.bottom && o.top < bottom
        fun containsBox(o: Box): Boolean = o.left >= left && o.right <= right && o.top >= top && o.bottom <= bottom
        /**
         * Half-open: a point on the right or bottom edge is outside.
         */
        fun containsPoint(x: Float, y: Float): Boolean = x >= left && x < right && y >= top && y < bottom
        fun inflate(d: Float): Box = Box(left - d, top - d, right + d, bottom + d)
    }

    // -- fetch policy ---------------------------------------------------------

    /** The minimum ms between fetches; an earlier request waits out the rest. */
    const val MIN_FETCH_INTERVAL_MS = 2_000L

    /** What to do about a refetch. */
    sealed interface FetchDecision {
        /** Fetch now. */
        data object Now : FetchDecision
        /** Too soon after the last fetch — retry in [ms]. */
        data class Wait(val ms: Long) : FetchDecision
        /** The last fetch still covers the view. */
        data object Skip : FetchDecision
    }

    /** Fetch now unless the last fetch at [lastAtMs] was less than [MIN_FETCH_INTERVAL_MS] ago. */
    private fun throttle(lastAtMs: Long?, nowMs: Long): FetchDecision {
        // With no previous fetch there is nothing to throttle against.
        lastAtMs ?: return FetchDecision.Now
        val age = nowMs - lastAtMs
        if (age >= MIN_FETCH_INTERVAL_MS) return FetchDecision.Now
        // Example: last fetch at 1000 and now 2500 gives age 1500, so Wait(500). A now earlier
        // than the last fetch gives a negative age and a wait longer than the interval.
        return FetchDecision.Wait(MIN_FETCH_INTERVAL_MS - age)
    }

    /** Skip when the last fetched box covers [view]; otherwise throttle. */
    fun clusterFetchDecision(
        lastBox: GeoBox?,
        lastAtMs: Long?,
        view: GeoBox,
        nowMs: Long,
    ): FetchDecision =
        if (lastBox != null && lastBox.contains(view)) FetchDecision.Skip
        else throttle(lastAtMs, nowMs)

    /** An axis-aligned lat/lon rectangle. */
    data class GeoBox(
        val minLat: Double,
        val minLon: Double,
        val maxLat: Double,
        val maxLon: Double,
    ) {
        /**
         * True when [o] fits entirely inside this box — the reuse test for the fetch decision. `<=`/`>=`
         * counts an equal box (no pan) as contained, so a stationary viewport is skipped.
         */
        fun contains(o: GeoBox): Boolean =
            o.minLat >= minLat && o.maxLat <= maxLat && o.minLon >= minLon && o.maxLon <= maxLon

        /** True when the point [lat]/[lon] lies inside this box, edges included. */
        fun contains(lat: Double, lon: Double): Boolean =
            lat in minLat..maxLat && lon in minLon..maxLon

        /** Grow every edge by [MOVE_FRACTION] of the span, clamped to the coordinate space. */
        val expanded: GeoBox
            get() {
                // Example: lat 10..11 pads by 0.3 to 9.7..11.3. Clamping does not wrap across ±180
                // longitude.
                val padLat = (maxLat - minLat) * MOVE_FRACTION
                val padLon = (maxLon - minLon) * MOVE_FRACTION
                return GeoBox(
                    minLat = (minLat - padLat).coerceAtLeast(-90.0),
                    minLon = (minLon - padLon).coerceAtLeast(-180.0),
                    maxLat = (maxLat + padLat).coerceAtMost(90.0),
                    maxLon = (maxLon + padLon).coerceAtMost(180.0),
                )
            }
    }

    // -- bubble layout -------------------------------------------------------

    data class BubbleInput(
        val id: String,
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
        val replicates: Int,
        val awayKm: Double?,
    )

    /** The bubble's box above its anchor, with the tail at [tail] (a fraction of the width). */
    fun bubbleRect(i: BubbleInput, tail: Float = 0.5f): Box =
        Box(i.x - i.width * tail, i.y - i.height, i.x + i.width * (1 - tail), i.y)

    /** Tail positions to try: centre, quarters, then [TAIL_EDGE_INSET] px in from each side. */
    fun tailCandidates(width: Float): List<Float> {
        /**
         * Width 100 gives 0.2, so tails are 0.5, 0.25, 0.75, 0.2 and 0.8. Width below 40 caps at
         * 0.5, which repeats the centre. The max(width, 1) guards a zero width.
         */
        val edge = min(TAIL_EDGE_INSET / max(width, 1.0f), 0.5f)
        return listOf(0.5f, 0.25f, 0.75f, edge, 1 - edge)
    }

    /**
     * Ranks bubbles by the sum of their distance rank (nearer first, unknown last) and replicate
     * rank (more first); ties by distance, then replicates, then id.
     */
    fun bubbleOrder(items: List<BubbleInput>): List<BubbleInput> {
        // Distances are rounded to whole km before ranking, so 0.6 and 1.4 km share a rank.
        fun km(input: BubbleInput): Long? = input.awayKm?.let { Math.round(it) }

        val dists = items.mapNotNull { km(it) }.distinct().sorted()
        val reps = items.map { it.replicates }.distinct().sortedDescending()

        // Ranks are dense over distinct values. Example: distances [1, 3] and replicates [5, 2,
        // 0]. A 3 km pin with 5 replicates scores 1 + 0 = 1. An unknown distance with 0 replicates
        // scores 2 + 2 = 4.
        fun score(input: BubbleInput): Int =
            (km(input)?.let { dists.indexOf(it) } ?: dists.size) + reps.indexOf(input.replicates)

        return items.sortedWith(
            compareBy<BubbleInput> { score(it) }
                .thenBy { km(it) ?: Long.MAX_VALUE }
                .thenByDescending { it.replicates }
                .thenBy { it.id },
        )
    }

    /**
     * Decides which pins are bubbles: the selected one always gets one, then the others in
     * [bubbleOrder] while fewer than [maxBubbles] are placed and some tail position fits; the
     * rest are dots.
     */
    fun pickBubbles(
        items: List<BubbleInput>,
        selectedId: String?,
        avoid: List<Box>,
        bounds: Box,
        maxBubbles: Int = MAX_BUBBLES,
        pathPoints: List<Pt> = emptyList(),
    ): Map<String, PinKind> {
        val kinds = HashMap<String, PinKind>()
        val placed = ArrayList<Box>()

        // Inside bounds, clear of [avoid], of placed bubbles (with a gap), and of the path.
        fun fits(rect: Box): Boolean =
            bounds.containsBox(rect) &&
                avoid.none { it.intersects(rect) } &&
                placed.none { it.inflate(BUBBLE_GAP).intersects(rect) } &&
                pathPoints.none { rect.containsPoint(it.x, it.y) }

        // The selected pin is placed first, so every later bubble must clear it. Its fallback
        // chain can place it over the path, over avoided boxes or outside bounds. An id missing
        // from [items] gives no selected bubble.
        if (selectedId != null) {
            val selected = items.firstOrNull { it.id == selectedId }
            if (selected != null) {
                val tails = tailCandidates(selected.width)
                // Best fit, else clear of [avoid] only, else inside bounds, else centred.
                val tail = tails.firstOrNull { fits(bubbleRect(selected, it)) }
                    ?: tails.firstOrNull { t ->
                        bounds.containsBox(bubbleRect(selected, t)) &&
                            avoid.none { it.intersects(bubbleRect(selected, t)) }
                    }
                    ?: tails.firstOrNull { bounds.containsBox(bubbleRect(selected, it)) }
                    ?: 0.5f
                // The chosen tail is recorded even when it overlaps, so later bubbles avoid it.
                kinds[selected.id] = PinKind.Bubble(tail)
                placed.add(bubbleRect(selected, tail))
            }
        }
        for (item in bubbleOrder(items)) {
            // The selected pin was decided above and would otherwise be overwritten here.
            if (item.id == selectedId) continue
            // The selected bubble already sits in `placed`, so it counts toward [maxBubbles]; with
            // a limit of 0 only the selected pin becomes a bubble.
            val tail = if (placed.size < maxBubbles) {
                tailCandidates(item.width).firstOrNull { fits(bubbleRect(item, it)) }
            } else {
                null
            }
            if (tail != null) {
                kinds[item.id] = PinKind.Bubble(tail)
                placed.add(bubbleRect(item, tail))
            } else {
                kinds[item.id] = PinKind.Dot
            }
        }
        return kinds
    }

    /**
     * Whether a dot at ([x], [y]) shows: always when the free band has no height, else only inside
     * it and at least [DOT_CLEARANCE] away from every avoided box.
     */
    fun showsDot(x: Float, y: Float, free: Box, avoid: List<Box>): Boolean {
        // A free band with no height shows every dot.
        if (free.height <= 0.0f) return true
        // The clearance is applied by inflating each avoided box, so a dot on the inflated edge is
        // still kept.
        return free.containsPoint(x, y) && avoid.none { it.inflate(DOT_CLEARANCE).containsPoint(x, y) }
    }

    /** One encoded track: the rendered path and the POIs placed along it. */
    data class PoiSegment(val path: List<Endpoints.Pt>, val pois: List<PoiInput>)

    /**
     * Place up to [max] POI labels along the tracks: each POI with a position and a name not seen
     * before sits at its 0–100 fraction of the path. The most popular win, ties in encounter order.
     */
    fun pickPois(
        segments: List<PoiSegment>,
        max: Int = 2,
    ): List<PoiMark> {
        data class Cand(val mark: PoiMark, val pop: Int, val order: Int)

        val ranked = ArrayList<Cand>()
        val seen = HashSet<String>()
        for (seg in segments) {
            val cumulative = cumulativeLengths(seg.path)
            for (poi in seg.pois) {
                val name = poi.name.trim()
                val pos = poi.pos ?: continue
                // A name already placed is drawn once.
                if (name.isEmpty() || !seen.add(name)) continue
                val at = pointAlong(seg.path, cumulative, pos / 100.0) ?: continue
                // Order is the encounter index, which breaks popularity ties.
                ranked += Cand(
                    PoiMark(name, at.lat, at.lon),
                    poi.popularity,
                    ranked.size,
                )
            }
        }
        return ranked
            .sortedWith(compareByDescending<Cand> { it.pop }.thenBy { it.order })
            .take(max)
            .map { it.mark }
    }

    /**
     * One POI: the name, its popularity (what ranks the labels), and its 0–100 position along the
     * route. A null [pos] is not placed.
     */
    data class PoiInput(val name: String, val popularity: Int, val pos: Int?)

    /** A POI label at a resolved position along the route. */
    data class PoiMark(val name: String, val lat: Double, val lon: Double)

    /** A point in screen pixels. */
    data class Pt(val x: Float, val y: Float)

    /** Each vertex's gradient stop index, by its cumulative-length fraction of the whole line. */
    fun gradientIndexes(lengths: List<Double>, stops: Int = GRADIENT_STOPS): List<Int> {
        val total = lengths.lastOrNull() ?: 0.0
        // No length to normalise by: every vertex takes the first colour.
        if (total <= 0.0 || stops <= 1) return lengths.map { 0 }
        /**
         * Example: 12 stops and a vertex halfway along gives round(0.5 × 11) = round(5.5) = 6. The
         * last vertex always takes stops − 1.
         */
        return lengths.map { d -> Math.round(d / total * (stops - 1)).toInt() }
    }

    /** Cumulative [TrackMath.haversine] distance along [path]: entry `i` is the length up to vertex `i`. */
    fun cumulativeLengths(path: List<Endpoints.Pt>): List<Double> {
        val out = ArrayList<Double>(path.size)
        var accumulated = 0.0
        for ((i, p) in path.withIndex()) {
            if (i > 0) {
                val prev = path[i - 1]
                accumulated += TrackMath.haversine(prev.lat, prev.lon, p.lat, p.lon)
            }
            out.add(accumulated)
        }
        return out
    }

    /**
     * The point [fraction] of the way along [path] (clamped to 0..1), measured by [lengths]. `null`
     * for an empty path; the path's start when [lengths] doesn't match the path or has no length.
     */
    fun pointAlong(path: List<Endpoints.Pt>, lengths: List<Double>, fraction: Double): Endpoints.Pt? {
        val start = path.firstOrNull() ?: return null
        val total = lengths.lastOrNull() ?: 0.0
        // Mismatched sizes would index [lengths] out of step with [path], so the start is
        // returned.
        if (path.size != lengths.size || total <= 0.0) return start

        val target = min(max(fraction, 0.0), 1.0) * total
        if (target <= 0.0) return start
        for (i in 1 until path.size) {
            // The first vertex whose cumulative length reaches the target ends the segment.
            // Example: lengths [0, 100, 300] and fraction 0.5 give target 150, so the point is a
            // quarter of the way from vertex 1 to vertex 2, interpolated linearly in lat/lon.
            if (lengths[i] >= target) {
                val span = lengths[i] - lengths[i - 1]
                // A zero-length segment (repeated vertex) returns its first point instead of
                // dividing by zero.
                val t = if (span > 0.0) (target - lengths[i - 1]) / span else 0.0
                return Endpoints.Pt(
                    path[i - 1].lat + (path[i].lat - path[i - 1].lat) * t,
                    path[i - 1].lon + (path[i].lon - path[i - 1].lon) * t,
                )
            }
        }
        return path.last()
    }

    /** How a route pin is drawn: a bubble with its tail position, or a dot. */
    sealed interface PinKind {
        data class Bubble(val tail: Float) : PinKind
        data object Dot : PinKind
    }

    data class ClusterInput(
        val id: String,
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
        val count: Int,
    )

    /** The ids of the cluster pins that fit inside [bounds], clear of [avoid] and of each other. */
    fun pickClusters(
        items: List<ClusterInput>,
        avoid: List<Box>,
        bounds: Box,
    ): Set<String> {
        val accepted = mutableSetOf<String>()
        val placed = mutableListOf<Box>()

        // Largest group first keeps the important count visible when two could overlap.
        for (item in items.sortedByDescending { it.count }) {
            val box = Box(
                left = item.x - item.width / 2,
                top = item.y - item.height,
                right = item.x + item.width / 2,
                bottom = item.y,
            )
            if (!bounds.containsBox(box)) continue
            if (avoid.any { it.intersects(box) }) continue
            if (placed.any { it.inflate(BUBBLE_GAP).intersects(box) }) continue
            accepted += item.id
            placed += box
        }
        return accepted
    }

    /**
     * The zoom at which every anchor, taken relative to [me], fits the free band around [center]
     * with room for a bubble; `null` without anchors. Kept between `maxZoom + 1` and the larger of
     * that and [FIT_MAX_ZOOM].
     */
    fun fitZoom(
        anchors: List<Pt>,
        me: Pt,
        center: Pt,
        free: Box,
        bubbleW: Float,
        bubbleH: Float,
        currentZoom: Double,
        maxZoom: Int,
    ): Double? {
        if (anchors.isEmpty()) return null
        // Room on each side of the center, at least 24 px.
        val up = max(center.y - free.top - bubbleH, 24.0f)
        val down = max(free.bottom - center.y - 12.0f, 24.0f)
        val halfW = bubbleW / 2
        val left = max(center.x - free.left - halfW, 24.0f)
        val right = max(free.right - center.x - halfW, 24.0f)
        var scale = 0.0f
        for (p in anchors) {
            val dx = p.x - me.x
            val dy = p.y - me.y
            // Scale is the largest ratio of an anchor's offset from [me] to the room on that side.
            // Above 1 the anchors overflow; below 1 there is spare room.
            scale = max(max(scale, if (dx >= 0.0f) dx / right else -dx / left), if (dy >= 0.0f) dy / down else -dy / up)
        }
        // One level past [maxZoom] keeps the fit out of the clustered levels, since [isCluster] is
        // false there. When maxZoom + 1 is at least [FIT_MAX_ZOOM], both bounds are equal.
        val minZoom = (maxZoom + 1).toDouble()
        val maxFit = max(minZoom, FIT_MAX_ZOOM)
        // Every anchor is at [me] or on the zero side, so there is nothing to fit and the deepest
        // allowed zoom is used.
        if (scale <= 0.0f) return maxFit
        // Each doubling of scale is one zoom level out. Example: current 12 and scale 4 give 10;
        // scale 0.5 gives 13. The result is then clamped.
        return min(max(currentZoom - ln(scale.toDouble()) / ln(2.0), minZoom), maxFit)
    }

    /**
     * Defers viewport relayouts while a map gesture is in progress. Not synchronised; meant for
     * use from one thread.
     */
    class RelayoutGate {
        private var active = false
        private var deferred = false

        val gestureActive: Boolean get() = active
        val pending: Boolean get() = deferred

        fun gestureBegan() {
            active = true
        }

        /** Whether a changed viewport may apply now. `false` records one pending update. */
        fun request(): Boolean {
            // Any number of requests during a gesture collapse into one pending flag.
            if (active) {
                deferred = true
                return false
            }
            deferred = false
            return true
        }

        /** End the gesture and clear the pending update; the caller may apply the viewport now. */
        fun gestureEnded(): Boolean {
            // Ending always permits the update and drops the pending flag, so the caller must
            // apply the viewport itself.
            active = false
            deferred = false
            return true
        }
    }

}
