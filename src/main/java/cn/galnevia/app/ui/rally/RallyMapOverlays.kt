/*
 * Draws and maintains the rally map overlays on a Baidu map: a route polyline with start and end
 * plates, a meeting-point plate, an organizer-set final-end plate, and one pin per mappable member
 * with an optional accuracy circle. Each sync method compares its input with what it last drew (a
 * route string hash, stored coordinate pairs, a per-member appearance key and position) and only
 * removes, adds or updates overlays when something differs. The route end plate's style depends on
 * whether a final end exists, so drawRoute, syncFinalEnd and syncMembers all call
 * syncRouteEndPlate. fitAll reads the stored meet point, route points and final end, so it frames
 * the map best after those syncs have run. clear removes every overlay, resets the stored state
 * and recycles cached bitmaps.
 */
package cn.galnevia.app.ui.rally

import androidx.compose.ui.graphics.toArgb

import cn.galnevia.app.data.RallyMember
import cn.galnevia.app.data.isStale
import cn.galnevia.app.data.keepsPin
import cn.galnevia.app.data.parseBd09Polyline
import cn.galnevia.app.data.stateLabelWith
import cn.galnevia.app.ui.common.avatarInitial
import cn.galnevia.app.ui.theme.AppColors

import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.Circle
import com.baidu.mapapi.map.CircleOptions
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.Overlay
import com.baidu.mapapi.map.PolylineOptions
import com.baidu.mapapi.map.Stroke
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.model.LatLngBounds

import kotlin.math.abs
import kotlin.math.max

// ── map overlays ─────────────────────────────────────────────────────────────
// Keeps its overlays and updates them by diff instead of clearing the map.
// Route, meeting point and final end are redrawn only when they change;
// member pins only get a new position or icon when those change.
class RallyMapOverlays(private val density: Float) {
    /**
     * Holds the marker plus the appearance key and position last applied to it, so syncMembers can
     * skip icon and position writes when nothing changed.
     */
    private class Pin(
        val marker: Marker,
        var appearanceKey: String,
        var position: LatLng
    )

    /**
     * Holds only the polyline and start plate; the end plate lives in routeEnd because its icon is
     * restyled in place rather than recreated.
     */
    private val routeOverlays = mutableListOf<Overlay>()
    /**
     * Pins and accuracy circles are both keyed by userId and dropped together when a member stops
     * being mappable.
     */
    private val pins = HashMap<String, Pin>()
    private val coarseCircles = HashMap<String, Circle>()
    /**
     * Member icons keyed by appearance key, so members that look the same share one
     * BitmapDescriptor; bitmaps are recycled only in clear.
     */
    private val icons = HashMap<String, BitmapDescriptor>()
    private var finalEndOverlay: Overlay? = null
    /**
     * Last final-end coordinates drawn as (lat, lng); null means no plate is drawn. Compared with
     * == to skip redraws of the same point.
     */
    private var finalEndAt: Pair<Double, Double>? = null
    private var meetOverlay: Overlay? = null
    /**
     * Last meeting point drawn as (lat, lng), used both to skip redraws and as the centre for
     * fitAll.
     */
    private var meetAt: Pair<Double, Double>? = null
    // 只自动 fit 一次；之后需 force。
    private var didFit = false
    // 路线终点牌；routeEndSuperseded 记录它当前是否按「已定终点」样式绘制。
    private var routeEnd: Marker? = null
    /**
     * Null means no end plate exists; otherwise records which style it currently carries.
     */
    private var routeEndSuperseded: Boolean? = null
    private var routePoints: List<LatLng> = emptyList()
    // 按样式缓存端点牌位图。
    private val plateIcons = HashMap<RallyPlateStyle, BitmapDescriptor>()

    // 记录上次是否有可上图的成员。
    private var hadPins = false
    /**
     * True only on the change from no mappable members to some: calls with [], [a], [a, b] return
     * false, true, false, and after dropping back to [] the next non-empty list returns true
     * again.
     */
    fun pinsJustAppeared(members: List<RallyMember>): Boolean {
        val has = members.any { it.mappable }
        val first = has && !hadPins
        hadPins = has
        return first
    }

    /**
     * Returns false when the polyline is unchanged. Otherwise it returns true after rebuilding,
     * even if the new route is null or too short to draw.
     */
    fun drawRoute(map: BaiduMap, polyline: String?): Boolean {
        val fp = polyline?.hashCode() ?: 0
        // routeFingerprint starts null, so the first call always proceeds, even for a null
        // polyline, whose fingerprint is 0.
        if (routeFingerprint == fp) return false
        routeFingerprint = fp
        routeOverlays.forEach { it.remove() }
        routeOverlays.clear()
        // 路线换了，终点牌也跟着作废
        routeEnd?.remove()
        routeEnd = null
        routeEndSuperseded = null
        routePoints = emptyList()
        val points = polyline?.let { parseBd09Polyline(it) }
        // With fewer than two points the route stays cleared and routePoints stays empty, so the
        // end-plate sync and fitAll see no route.
        if (points.isNullOrEmpty() || points.size < 2) return true
        routePoints = points
        // Z order: circles 0, polyline 1, route plates 11, final end 12, meet 13; member pins take
        // their order from pinZIndex.
        routeOverlays += map.addOverlay(
            PolylineOptions()
                .points(points)
                .width((4.5f * density).toInt().coerceAtLeast(6))
                .color(AppColors.brand.copy(alpha = 0.75f).toArgb())
                .zIndex(1)
        )
        // 路线起点牌始终在
        routeOverlays += map.addOverlay(
            MarkerOptions()
                .position(points.first())
                .icon(plateIcon(rallyPlateStyle(isStart = true, superseded = false)))
                .anchor(0.5f, 0.5f)
                .clickable(true)
                .zIndex(11)
        ).also { (it as? Marker)?.title = "路线起点" }
        // 终点牌：定了终点时 superseded=true。
        syncRouteEndPlate(map)
        return true
    }

    /** 路线终点牌跟随「终点定在发起人」状态刷新样式。 */
    private fun syncRouteEndPlate(map: BaiduMap) {
        // A final end being set is what marks the route end plate as superseded.
        val superseded = finalEndAt != null
        if (routePoints.size < 2) return
        val end = routeEnd
        if (end == null) {
            val overlay = map.addOverlay(
                MarkerOptions()
                    .position(routePoints.last())
                    .icon(plateIcon(rallyPlateStyle(isStart = false, superseded = superseded)))
                    .anchor(0.5f, 0.5f)
                    .clickable(true)
                    .zIndex(11)
            )
            // If addOverlay does not yield a Marker, the overlay is removed and routeEnd stays
            // null, so the next sync tries again.
            val marker = overlay as? Marker
            if (marker != null) {
                marker.title = "路线终点"
                routeEnd = marker
                routeEndSuperseded = superseded
            } else {
                overlay?.remove()
            }
        } else if (routeEndSuperseded != superseded) {
            // routeEndSuperseded only changes when the icon swap succeeds, so a failed swap is
            // retried on the next call.
            runCatching {
                end.icon = plateIcon(rallyPlateStyle(isStart = false, superseded = superseded))
            }.onSuccess { routeEndSuperseded = superseded }
        }
    }

    private var routeFingerprint: Int? = null

    /**
     * One bitmap is built per distinct style key and reused for every plate with that style until
     * clear recycles it.
     */
    private fun plateIcon(style: RallyPlateStyle): BitmapDescriptor =
        plateIcons.getOrPut(style) {
            BitmapDescriptorFactory.fromBitmap(endpointBitmap(style, density))
        }

    /**
     * Returns whether the final-end plate changed. The route end plate is re-checked either way,
     * which is a no-op when its style already matches.
     */
    fun syncFinalEnd(map: BaiduMap, finalEnd: Pair<Double, Double>?): Boolean {
        val changed = placeFinalEnd(map, finalEnd)
        // final end supersedes the route end plate — restyle it accordingly.
        syncRouteEndPlate(map)
        return changed
    }

    private fun placeFinalEnd(map: BaiduMap, finalEnd: Pair<Double, Double>?): Boolean {
        // Repeating the same coordinates is a no-op. Passing null removes the plate and returns
        // true once.
        if (finalEnd == finalEndAt) return false
        finalEndAt = finalEnd
        finalEndOverlay?.remove()
        finalEndOverlay = null
        finalEnd ?: return true
        finalEndOverlay = map.addOverlay(
            MarkerOptions()
                .position(LatLng(finalEnd.first, finalEnd.second))
                .icon(plateIcon(rallyFinalEndPlateStyle()))
                .anchor(0.5f, 0.5f)
                .clickable(true)
                .zIndex(12)
        ).also { (it as? Marker)?.title = "发起人定的终点" }
        return true
    }

    /**
     * Uses the same pattern as placeFinalEnd: unchanged input returns false, null removes the
     * plate, and a new point replaces it.
     */
    fun syncMeet(map: BaiduMap, meet: Pair<Double, Double>?): Boolean {
        if (meet == meetAt) return false
        meetAt = meet
        meetOverlay?.remove()
        meetOverlay = null
        meet ?: return true
        meetOverlay = map.addOverlay(
            MarkerOptions()
                .position(LatLng(meet.first, meet.second))
                .icon(plateIcon(rallyMeetPlateStyle()))
                .anchor(0.5f, 0.5f)
                .clickable(true)
                .zIndex(13)
        ).also { (it as? Marker)?.title = "集合点" }
        return true
    }

    /** 车队地图 fit。force=true 时忽略 didFit。 */
    fun fitAll(map: BaiduMap, members: List<RallyMember>, force: Boolean = false): Boolean {
        // Fits once automatically; later calls need force = true, so the user keeps control of the
        // camera.
        if (!force && didFit) return false
        // Mappable members missing either coordinate are left out of the framing.
        val ms = members.filter { it.mappable }.mapNotNull { m ->
            val la = m.lat
            val lo = m.lon
            if (la != null && lo != null) LatLng(la, lo) else null
        }
        // 有集合点：以它为中心，按成员到它的最大纬度/经度偏移对称展开。
        meetAt?.let { (mla, mlo) ->
            didFit = true
            // Example: meet at (30.0, 120.0), farthest member 0.01° away in latitude and 0.004° in
            // longitude; halfLat = max(0.02, 0.027)/2 = 0.0135, halfLng = max(0.02, 0.0108)/2 =
            // 0.01. The span is at least 0.02° on each axis, and the route and final end are
            // ignored.
            val pad = 1.35
            var dlat = 0.0
            var dlng = 0.0
            ms.forEach { p ->
                dlat = max(dlat, abs(p.latitude - mla))
                dlng = max(dlng, abs(p.longitude - mlo))
            }
            val halfLat = max(0.02, dlat * 2 * pad) / 2
            val halfLng = max(0.02, dlng * 2 * pad) / 2
            val sw = LatLng(mla - halfLat, mlo - halfLng)
            val ne = LatLng(mla + halfLat, mlo + halfLng)
            // Camera failures are swallowed; didFit stays true regardless.
            runCatching {
                map.setMapStatus(
                    MapStatusUpdateFactory.newLatLngBounds(
                        LatLngBounds.Builder().include(sw).include(ne).build(), 0, 0, 0, 0
                    )
                )
            }
            return true
        }
        // Without a meet point, the frame covers the route, the located members and the final end.
        val points = routePoints + ms +
            listOfNotNull(finalEndAt?.let { LatLng(it.first, it.second) })
        if (points.isEmpty()) return false
        didFit = true  // one-shot: hand the camera back to the user after this
        // Edge padding is 40dp converted to pixels.
        val pad = (40 * density).toInt()
        // 单点没有 bounds 可张，直接按级别 14 居中。
        if (points.size == 1) {
            runCatching { map.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(points.first(), 14f)) }
            return true
        }
        val bounds = LatLngBounds.Builder().apply { points.forEach { include(it) } }.build()
        runCatching {
            map.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(bounds, pad, pad, pad, pad))
        }
        return true
    }

    fun syncMembers(
        map: BaiduMap,
        members: List<RallyMember>,
        meUserId: String?,
        agoOf: (RallyMember) -> Int? = { it.updatedAgoSec }
    ) {
        // Runs first so the route end plate already matches the current finalEndAt before pins
        // change.
        syncRouteEndPlate(map)
        val mappable = members.filter { it.mappable }
        val aliveIds = mappable.map { it.userId }.toSet()
        // Members that are gone or no longer mappable lose their pin and circle.
        pins.keys.filter { it !in aliveIds }.forEach { pins.remove(it)?.marker?.remove() }
        // coarse circles are dropped for the same members as pins
        coarseCircles.keys.filter { it !in aliveIds }.forEach { coarseCircles.remove(it)?.remove() }

        mappable.forEach { m ->
            val la = m.lat
            val lo = m.lon
            // A mappable member without coordinates keeps any existing pin where it was, because
            // its id is still in aliveIds.
            if (la == null || lo == null) return@forEach
            val pos = LatLng(la, lo)
            // A "lost" state takes precedence over staleness.
            val fresh = when {
                m.state == "lost" -> MemberFreshness.LOST
                m.isStale -> MemberFreshness.STALE
                else -> MemberFreshness.FRESH
            }
            val initial = avatarInitial(m.nickname)
            val isMe = m.userId == meUserId
            val needsHelp = m.needsHelp == true
            // 粗定位不计朝向。
            val hd = m.headingDeg
            // Heading is bucketed in 15° steps (44° gives 2, 45° gives 3), so turns within a
            // bucket don't trigger a new icon. Coarse or missing heading gives -1. A cached icon
            // keeps the exact heading it was first drawn with.
            val headingBucket = if (hd != null && !m.coarse) (hd / 15).toInt() else -1
            // This key also serves as the icon cache key, and it covers every input to the icon
            // and to pinZIndex.
            val appKey = "$initial|$fresh|$isMe|$headingBucket|${m.coarse}|$needsHelp"
            val label = pinLabel(m, isMe, agoOf(m))

            val pin = pins[m.userId]
            if (pin != null) {
                if (pin.position != pos) {
                    pin.marker.position = pos
                    pin.position = pos
                }
                // zIndex is refreshed together with the icon because both derive from inputs that
                // are in the key.
                if (pin.appearanceKey != appKey) {
                    pin.marker.setIcon(icon(appKey, initial, fresh, isMe, hd, m.coarse, needsHelp))
                    pin.marker.zIndex = pinZIndex(isMe, needsHelp, fresh)
                    pin.appearanceKey = appKey
                }
                if (pin.marker.title != label) pin.marker.title = label
            } else {
                val marker = map.addOverlay(
                    MarkerOptions()
                        .position(pos)
                        .icon(icon(appKey, initial, fresh, isMe, hd, m.coarse, needsHelp))
                        .anchor(0.5f, 0.5f)
                        .clickable(true)
                        .zIndex(pinZIndex(isMe, needsHelp, fresh))
                ) as Marker
                marker.title = label
                pins[m.userId] = Pin(marker, appKey, pos)
            }

            // 粗定位或精度差的成员：在大致区域画圈。
            syncCoarseCircle(map, m, pos)
        }
    }

    // 成员点的标题：昵称、状态、更新时间及附加标记。
    private fun pinLabel(m: RallyMember, isMe: Boolean, agoSec: Int?): String {
        // Nicknames longer than 8 characters are cut to 8 plus "…". An empty nickname gets the
        // default rider name.
        val name = m.nickname.ifEmpty { "野径骑手" }.let { if (it.length > 8) it.take(8) + "…" else it }
        val you = if (isMe) "(我)" else ""
        // When agoOf returns null, the member's own updatedAgoSec is used instead.
        val ago = agoSec ?: m.updatedAgoSec
        // Lost members show no update age.
        val agoTxt = if (m.state != "lost" && ago != null) " · ${agoText(ago)}" else ""
        val help = if (m.needsHelp == true) " · 请求帮助" else ""
        val coarse = if (m.coarse) " · 大致位置" else ""
        return "$name$you · ${m.stateLabelWith(ago)}$agoTxt$help$coarse"
    }

    /** 粗定位或精度差于 150m 的成员画大致区域圈，否则移除。粗定位半径至少 500m。 */
    private fun syncCoarseCircle(map: BaiduMap, m: RallyMember, pos: LatLng) {
        // Missing accuracy counts as 0, so only the coarse flag can then trigger a circle.
        val acc = m.accuracyM ?: 0.0
        val placeholder = m.coarse || acc > 150.0
        // Members that are neither coarse nor worse than 150m, or whose keepsPin is false, lose
        // any circle.
        if (!placeholder || !m.keepsPin) {
            coarseCircles.remove(m.userId)?.remove()
            return
        }
        // Examples: coarse with accuracy 120 gives 500m; precise with accuracy 220 gives 220m;
        // coarse with 800 gives 800m. toInt truncates fractions.
        val radius = if (m.coarse) max(acc, 500.0) else acc
        val radiusM = radius.toInt()
        val existing = coarseCircles[m.userId]
        // An existing circle is moved and resized in place instead of being recreated.
        if (existing != null) {
            existing.center = pos
            existing.radius = radiusM
        } else {
            coarseCircles[m.userId] = map.addOverlay(
                CircleOptions()
                    .center(pos)
                    .radius(radiusM)
                    .fillColor(AppColors.brand.copy(alpha = 0.12f).toArgb())
                    .stroke(Stroke((1.5f * density).toInt().coerceAtLeast(2),
                                   AppColors.brand.copy(alpha = 0.35f).toArgb()))
                    .zIndex(0)  // 圈在路线之下
            ) as Circle
        }
    }

    /**
     * Only the key is used for the cache lookup; the other arguments matter only when the key is
     * first seen.
     */
    private fun icon(key: String, initial: String, fresh: MemberFreshness, isMe: Boolean,
                     heading: Double?, coarse: Boolean, needsHelp: Boolean): BitmapDescriptor =
        icons.getOrPut(key) {
            BitmapDescriptorFactory.fromBitmap(
                memberBitmap(initial, fresh, isMe, heading, coarse, needsHelp, density)
            )
        }

    /**
     * didFit and hadPins are left unchanged, so after clear there is no automatic refit unless
     * force is passed. Resetting routeFingerprint makes the next drawRoute redraw even the same
     * route.
     */
    fun clear() {
        pins.values.forEach { it.marker.remove() }
        pins.clear()
        coarseCircles.values.forEach { it.remove() }
        coarseCircles.clear()
        routeOverlays.forEach { it.remove() }
        routeOverlays.clear()
        finalEndOverlay?.remove()
        finalEndOverlay = null
        finalEndAt = null
        meetOverlay?.remove()
        meetOverlay = null
        meetAt = null
        routeEnd?.remove()
        routeEnd = null
        routeEndSuperseded = null
        routePoints = emptyList()
        // 释放缓存的位图
        icons.values.forEach { it.recycle() }
        icons.clear()
        plateIcons.values.forEach { it.recycle() }
        plateIcons.clear()
        routeFingerprint = null
    }
}
