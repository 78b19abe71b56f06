/*
 * Lifts the map SDK's logo above a bottom card by setting the TextureMapView's map view padding.
 * apply stores a per-view dp target, attaches a size-change listener once per view, then calls
 * place. place converts the target to px, adjusts it with solvePad, and skips the SDK call when
 * the pair matches the last one sent. The three maps are WeakHashMaps keyed by the view, so they
 * do not keep views alive. logoHeightDp and scaleBottomDp estimate how much height the map bottom
 * gives up.
 */
package cn.galnevia.app.ui.map

import android.util.Log
import android.view.View
import android.widget.ImageView

import cn.galnevia.app.navi.NaviDebug

import com.baidu.mapapi.map.TextureMapView

import java.util.WeakHashMap

/**
 * 把百度地图 logo 顶到底部悬浮卡之上——用 [com.baidu.mapapi.map.BaiduMap.setViewPadding] 整块抬高。
 */
internal object BaiduLogoInset {
    /** 与底部卖点卡上边的间距 */
    internal const val CARD_GAP_DP = 8f
    /** logo 离地图左缘的默认留白 */
    internal const val LEFT_DP = 14f
    /** logo 顶上再留的呼吸间距 */
    internal const val BREATH_DP = 6f
    private const val TAG = "WTLogo"

    /** 每张图的 logo 目标位置（左、下，dp）。 */
    private class Target(val leftDp: Float, val bottomDp: Float)

    /**
     * Holds the latest target per view; a listener-triggered place reads this, so it always uses
     * the newest apply values.
     */
    private val targets = WeakHashMap<TextureMapView, Target>()
    /**
     * Marks views that already have the listener, so repeated apply calls do not stack listeners.
     */
    private val listening = WeakHashMap<TextureMapView, Boolean>()

    /** 上次真正下发到 SDK 的 (左, 下) padding px。 */
    private val lastApplied = WeakHashMap<TextureMapView, Pair<Int, Int>>()

    fun apply(mapView: TextureMapView, leftDp: Float, bottomDp: Float) {
        targets[mapView] = Target(
            leftDp.coerceAtLeast(0f),
            bottomDp.coerceAtLeast(0f),
        )
        if (listening[mapView] != true) {
            listening[mapView] = true
            // Posting defers place past the current layout callback, since place itself calls
            // requestLayout.
            mapView.addOnLayoutChangeListener { v, l, t, r, b, ol, ot, or, ob ->
                // 仅“尺寸变”才重算。
                if (r - l != or - ol || b - t != ob - ot) v.post { place(v as TextureMapView) }
            }
        }
        place(mapView)
    }

    private fun place(mapView: TextureMapView) {
        val target = targets[mapView] ?: return
        val w = mapView.width
        val h = mapView.height
        // An unmeasured view is skipped; the listener retries once the size changes from zero.
        if (w <= 0 || h <= 0) return
        val d = mapView.resources.displayMetrics.density
        // padding 与上次下发的相同就不再调用 setViewPadding。
        val left = solvePad(Math.round(target.leftDp * d), w)
        val bottom = solvePad(Math.round(target.bottomDp * d), h)
        // The pair is recorded before the call, so if setViewPadding throws, the same pair is not
        // sent again.
        if (lastApplied[mapView] == Pair(left, bottom)) return
        lastApplied[mapView] = Pair(left, bottom)
        runCatching {
            mapView.map.setViewPadding(left, 0, 0, bottom)
            mapView.requestLayout()
        }.onFailure { Log.w(TAG, "setViewPadding 失败:$it") }
        // Posted so the logo child has been laid out with the new padding before its bounds are
        // logged against the target and formula height.
        mapView.post {
            val logo = logoView(mapView) ?: return@post
            val metrics = mapView.resources.displayMetrics
            val baiduLogoH = logoHeightDp(metrics.densityDpi, metrics.density) * metrics.density
            NaviDebug.note(
                "logo place 左 ${logo.left}px 底距 ${mapView.height - logo.bottom}px 高 ${logo.height}px " +
                    "目标 ${Math.round(target.leftDp * d)}/${Math.round(target.bottomDp * d)}px " +
                    "公式高 ${Math.round(baiduLogoH)}px pad $left/$bottom 图 ${w}×$h",
            )
        }
    }

    /**
     * 在 `[target − 5, target]` 里取最小的 pad，使 `pad + (sz − pad) · 5 / sz` 取整后够到 `target`；
     * 都够不到（或图尺寸无效）就用 `target − 5`（不小于 0）。
     */
    internal fun solvePad(target: Int, sz: Int): Int {
        var p = (target - 5).coerceAtLeast(0)
        if (sz <= 0) return p
        // For example, target 20 and sz 1000 start at pad 15: 15 + 985·5/1000 truncates to 19, but
        // 16 + 4.92 gives 20, so 16 is returned.
        for (pad in p..target.coerceAtLeast(0)) {
            if ((pad + (sz - pad) * 5f / sz).toInt() >= target) { p = pad; break }
        }
        return p
    }

    /**
     * The first ImageView child is taken as the logo; null skips the debug note.
     */
    private fun logoView(mapView: TextureMapView): View? {
        for (i in 0 until mapView.childCount) {
            val child = mapView.getChildAt(i)
            if (child is ImageView) return child
        }
        return null
    }

    /** 卡顶 dp 加上 logo 高和呼吸间距，得到地图底部要让出的高度（dp）。 */
    fun scaleBottomDp(logoBottomDp: Float, densityDpi: Int, density: Float): Float =
        logoBottomDp + logoHeightDp(densityDpi, density) + BREATH_DP

    /** 按屏幕 densityDpi 估算 logo 高（dp）。 */
    fun logoHeightDp(densityDpi: Int, density: Float): Float {
        // For example, densityDpi 440 with density 2.75 gives base 32 and factor 1.5, so 48 / 2.75
        // ≈ 17.45 dp, or 48 px.
        val bls = densityDpi < 180
        val base = if (bls) 16f else 32f
        val factor = when {
            densityDpi > 480 -> 2f
            densityDpi > 320 -> 1.5f
            else -> 1f
        }
        return base * factor / density
    }
}
