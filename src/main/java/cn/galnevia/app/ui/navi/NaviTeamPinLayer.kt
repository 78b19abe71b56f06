/*
 * Keeps map markers for team members in step with each frame's member list, and shows a
 * short-lived explanation bubble when one is tapped. sync installs one map-level click listener,
 * removes markers for users missing from the frame, then adds or updates one marker per userId.
 * Icons are cached under a key built from every field that changes the rendered bitmap, so members
 * who look the same share one descriptor. A tap finds its pin through the marker title prefix, and
 * the bubble is hidden by a callback posted to the main looper. clear undoes all of this, and it
 * is the only place the cached bitmaps are recycled.
 */
package cn.galnevia.app.ui.navi

import android.os.Handler
import android.os.Looper

import cn.galnevia.app.ui.rally.TeamPinInfo
import cn.galnevia.app.ui.rally.TeamPinRenderer
import cn.galnevia.app.ui.rally.TeamPinStyle
import cn.galnevia.app.ui.rally.TeamPins
import cn.galnevia.app.ui.rally.TeamStatus
import cn.galnevia.app.ui.rally.infoWindowBitmap

import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.InfoWindow
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.model.LatLng

/** 组队导航路针图层。
 *
 *  [sync] 用本帧成员集对账屏上路针，[clear] 在停导航 / 销毁时全部清理。 */
class NaviTeamPinLayer(private val density: Float) {

    /** [sync] 每帧吃的一个可画成员。 */
    class Entry(
        val lat: Double,
        val lon: Double,
        val info: TeamPinInfo,
    )

    /**
     * key holds the icon key currently shown, so sync can skip resetting the icon when it is
     * unchanged; info is what explain reads.
     */
    private class Pin(
        val marker: Marker,
        var key: String,
        var pos: LatLng,
        var info: TeamPinInfo,
    )

    /**
     * One pin per userId.
     */
    private val pins = HashMap<String, Pin>()
    /**
     * Icon key to (descriptor, vertical anchor ratio); entries stay until clear, so each distinct
     * SOS breath level adds one more cached bitmap.
     */
    private val icons = HashMap<String, Pair<BitmapDescriptor, Float>>()

    // 按图标键记位图像素尺寸，供 [pinGeometry] 回报；与 [icons] 同在 sync 写入、
    // [clear] 全清。
    private val iconPx = HashMap<String, Pair<Int, Int>>()  // key → (w, h)

    /** 在场路针的几何信息：位置、位图像素尺寸与锚点。 */
    class PinGeo(
        val pos: LatLng,
        val widthPx: Int,
        val heightPx: Int,
        val anchorY: Float, // 锚点纵向比例（自顶算）
    )

    /** 当前在场路针数。 */
    val pinCount: Int
        get() = pins.size

    /** 当前在场路针的几何快照；缺图标或尺寸记录的路针跳过。 */
    fun pinGeometry(): List<PinGeo> =
        pins.values.mapNotNull { p ->
            val anchor = icons[p.key]?.second ?: return@mapNotNull null
            // Both lookups use the pin's current icon key, and sync fills both maps in the same
            // step.
            val (pxW, pxH) = iconPx[p.key] ?: return@mapNotNull null
            PinGeo(p.pos, pxW, pxH, anchor)
        }

    /** 在场集有已被移除的 Marker → true；查询出错按已移除算。 */
    fun hasDeadPin(): Boolean =
        pins.values.any { runCatching { it.marker.isRemoved }.getOrDefault(true) }

    /** 用本帧成员集对账屏上路针：新人投、不在的撤、留者就地 icon/pos/zIndex。
     *  [breath] 为呼吸级，仅 SOS 路针使用并计入图标键。
     *  zIndex = 常量基 + 按 [TeamStatus] 序号倒排的档次，只与档次挂钩、与出现时刻无关。 */
    fun sync(map: BaiduMap, entries: List<Entry>, breath: Int) {
        installClick(map)
        // If entries repeat a userId, the first one creates the pin and later ones update it, so
        // the last one wins.
        val seen = entries.map { it.info.userId }.toSet()
        // Collecting the keys into a list first keeps pins from being changed while its key set is
        // being iterated.
        pins.keys.filter { it !in seen }.forEach { gone ->
            pins.remove(gone)?.marker?.remove()
        }
        for (e in entries) {
            val pos = LatLng(e.lat, e.lon)
            // 仅 SOS 呼吸。
            val pulse = if (e.info.status == TeamStatus.SOS) breath else 0
            // For example, initial A, status SOS, arrived false and breath 2 give "A|SOS|false|2|"
            // followed by the label; non-SOS members always get pulse 0, so breath changes add no
            // new icons for them.
            val targetKey = buildString {
                append(e.info.initial).append('|')
                append(e.info.status).append('|')
                append(e.info.arrived).append('|')
                append(pulse).append('|')
                append(TeamPins.pinLabel(e.info.name))
            }
            // Renders only on a cache miss and records the pixel size at the same moment, so
            // pinGeometry can report it.
            val (desc, anchorY) = icons.getOrPut(targetKey) {
                val rendered = TeamPinRenderer.render(
                    e.info, TeamPinStyle.map(TeamPins.pinLabel(e.info.name), pulse), density)
                iconPx[targetKey] = rendered.bitmap.width to rendered.bitmap.height
                BitmapDescriptorFactory.fromBitmap(rendered.bitmap) to rendered.anchorY
            }
            // Earlier statuses sit higher: with five statuses, ordinal 0 gets 25 and ordinal 4
            // gets 21.
            val zIndex = TeamStatus.entries.size - e.info.status.ordinal + ZBASE
            val pin = pins[e.info.userId]
            if (pin == null) {
                // addOverlay returns an Overlay, and MarkerOptions yields a Marker.
                val marker = map.addOverlay(
                    MarkerOptions()
                        .position(pos)
                        .icon(desc)
                        .anchor(0.5f, anchorY) // anchorY 由 [TeamPinRenderer] 算
                        .clickable(true) // 点开释义：图级 listener 按 title 回认
                        .zIndex(zIndex),
                ) as Marker
                // The title lets the map-wide click listener map a tapped marker back to its
                // userId.
                marker.title = TAG_PREFIX + e.info.userId
                pins[e.info.userId] = Pin(marker, targetKey, pos, e.info)
            } else {
                if (pin.pos != pos) {
                    pin.marker.position = pos; pin.pos = pos
                }
                if (pin.key != targetKey) {
                    pin.marker.icon = desc
                    // 换图标后锚点比例可能随之变，重设对准点。
                    pin.marker.setAnchor(0.5f, anchorY)
                    // Status is part of the icon key, so a status change always reaches this
                    // branch and updates zIndex.
                    pin.marker.zIndex = zIndex; pin.key = targetKey
                }
                // Refreshed every frame so the explanation text stays current even when the icon
                // is unchanged.
                pin.info = e.info
            }
        }
    }

    // ── 点开释义 ──────────────────────────────────────────────

    private var clickMap: BaiduMap? = null
    /**
     * Remembers which map holds the bubble, so the delayed hide and clear act on that map.
     */
    private var infoMap: BaiduMap? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * runCatching keeps a failing hideInfoWindow from throwing inside the posted callback.
     */
    private val hideInfo = Runnable { infoMap?.let { runCatching { it.hideInfoWindow() } } }

    /** 装路针点开监听（同一张图只装一次；clear 解绑）。点中路针出释义浮泡，
     *  [EXPLAIN_MS] 后自消。 */
    private fun installClick(map: BaiduMap) {
        // Identity check: repeated sync calls on the same map do not reinstall the listener.
        if (clickMap === map) return
        clickMap?.let { runCatching { it.setOnMarkerClickListener(null) } }
        clickMap = map
        map.setOnMarkerClickListener { marker ->
            val uid = (marker.title?.takeIf { it.startsWith(TAG_PREFIX) })
                ?.removePrefix(TAG_PREFIX)
            // Titles without the prefix, or userIds no longer in pins, return false, so this layer
            // does not handle that tap.
            val pin = uid?.let { pins[it] } ?: return@setOnMarkerClickListener false
            explain(map, pin)
            true
        }
    }

    private fun explain(map: BaiduMap, pin: Pin) {
        infoMap = map
        // Cancels any pending hide so each new bubble stays for the full EXPLAIN_MS.
        main.removeCallbacks(hideInfo)
        // 释义浮泡正文取 [TeamPinInfo.explain]，向上偏移 34dp。
        val yOffset = -(34 * density).toInt()
        map.showInfoWindow(
            InfoWindow(
                BitmapDescriptorFactory.fromBitmap(
                    infoWindowBitmap(pin.info.explain, density)),
                pin.pos, yOffset,
            ) { map.hideInfoWindow() },
        )
        main.postDelayed(hideInfo, EXPLAIN_MS)
    }

    /** 停导航 / 销毁：撤全部路针 Marker、收回释义浮泡、解绑点击、回收位图。 */
    fun clear() {
        // The pending hide is cancelled before infoMap is nulled, so no stale callback runs
        // afterwards.
        main.removeCallbacks(hideInfo)
        infoMap?.let { runCatching { it.hideInfoWindow() } }; infoMap = null
        clickMap?.let { runCatching { it.setOnMarkerClickListener(null) } }; clickMap = null
        pins.values.forEach { it.marker.remove() }; pins.clear()
        // Descriptors are recycled only after every marker using them has been removed.
        icons.values.forEach { it.first.recycle() }; icons.clear(); iconPx.clear()
    }

    private companion object {
        /** 点开的释义浮泡常驻时长。 */
        const val EXPLAIN_MS = 6000L

        /** 路针 title 标记（点击解析用），后接 userId。 */
        const val TAG_PREFIX = "wt-teampin:"

        /** 路针 zIndex 常量基。 */
        const val ZBASE = 20
    }
}
