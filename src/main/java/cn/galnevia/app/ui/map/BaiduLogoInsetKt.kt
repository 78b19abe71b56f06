@file:JvmName("BaiduLogoInsetKt")

package cn.galnevia.app.ui.map

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.baidu.mapapi.map.TextureMapView

/**
 * 百度 logo 抬到底部卖点卡之上（详见 [BaiduLogoInset]）。
 * 返回本设备地图底部要让出的高度。
 */
@Composable
fun rememberBaiduLogoAbove(
    mapView: TextureMapView,
    /** 卡片顶相对 map bottom 的距离（dp） */
    logoBottomDp: Float = 0f,
    /** logo 左缘相对 map view 的距离（dp） */
    leftDp: Float = BaiduLogoInset.LEFT_DP,
    /** logo 与卡片间的额外间距（dp） */
    gapDp: Float = BaiduLogoInset.CARD_GAP_DP,
): Dp {
    val context = LocalContext.current
    val displayMetrics = context.resources.displayMetrics
    // The card distance is clamped before the gap is added, so wanted is never below gapDp.
    val wanted = logoBottomDp.coerceAtLeast(0f) + gapDp
    // wanted 或 leftDp 变时重新下发 padding。
    LaunchedEffect(mapView, wanted, leftDp) {
        BaiduLogoInset.apply(mapView, leftDp, wanted)
    }
    // For wanted 8, densityDpi 440 and density 2.75, the result is 8 + 17.45 + 6 ≈ 31.45 dp. It is
    // returned on every composition, whether or not the padding call succeeded.
    return BaiduLogoInset.scaleBottomDp(wanted, displayMetrics.densityDpi, displayMetrics.density).dp
}
