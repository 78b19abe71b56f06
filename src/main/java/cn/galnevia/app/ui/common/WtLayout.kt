/*
 * Helpers for tablet and landscape layouts in Compose. adaptiveColumns turns the screen
 * orientation and width, minus the navigation rail, into a column count of one or two, which
 * callers pass to wtGridItems. wtGridItems then splits a lazy list into rows of equal-width cells.
 * The rest are tuning constants for the ride, me and map pages, a fade overlay for scrolling
 * cards, and a modifier that caps content width and centres it.
 */
package cn.galnevia.app.ui.common

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.galnevia.app.ui.theme.AppColors
import kotlin.math.roundToInt

/**
 * 平板横屏布局工具。
 */

/** 是否横屏（平板可用于决定拆栏/加宽）。 */
@Composable
fun isLandscape(): Boolean =
    LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

/** NavigationRail 占用的宽度（dp）。 */
private const val NAV_RAIL_WIDTH_DP = 80

/**
 * 应有的内容栏数：横屏且扣掉 NavigationRail 后内容宽 ≥720dp 才拆两栏，否则单栏。
 * 该值用于把同一份内容列表交给 [wtGridItems] 均分。
 */
@Composable
fun adaptiveColumns(): Int {
    val conf = LocalConfiguration.current
    // Both conditions are needed: a landscape screen 840dp wide leaves 760dp and gets 2 columns,
    // one 780dp wide leaves 700dp and gets 1, and portrait always gets 1.
    val wide = conf.orientation == Configuration.ORIENTATION_LANDSCAPE &&
        (conf.screenWidthDp - NAV_RAIL_WIDTH_DP) >= 720
    return if (wide) 2 else 1
}

// 易配置常量集中区（按页归拢，集中调）。

/** 手机横屏关键数字层主字号。 */
val RIDE_PRIMARY_LANDSCAPE = 76.dp

/** 手机横屏参考数字层（双指标）字号：关键层主字号的约 74%。 */
val RIDE_KEY_LANDSCAPE = 56.dp

val ME_HERO_COLUMN_WIDTH = 320.dp

/** 地图页控制件是否放在起始侧。 */
const val CONTROLS_ON_START = true

/** 地图页 logo 的左边距与下边距（dp）。 */
const val MAP_PAGE_LOGO_LEFT_DP = 34f
const val MAP_PAGE_LOGO_BOTTOM_DP = 14f

/**
 * 地图页控制列宽：取内容宽的一半并取整，限制在 320–380dp 之间。
 */
fun mapPageColumnWidth(contentWidth: Dp): Dp =
    (contentWidth.value / 2f).roundToInt().coerceIn(320, 380).dp

val MAP_PAGE_COLUMN_OVERLAP = 20.dp

/**
 * 卡片内滚动列表上下沿的半透明遮罩：不画割裂线，只做从透明到卡底色的渐变，
 * 让滚走的条目自然淡出而不是硬切。
 */
@Composable
fun WtScrollEdgeFade(modifier: Modifier = Modifier, height: Dp = 14.dp) {
    // The gradient goes from a fully transparent card colour at the top to the opaque card colour
    // at the bottom.
    Box(
        modifier
            .fillMaxWidth()
            .height(height)
            .background(Brush.verticalGradient(listOf(AppColors.card.copy(alpha = 0f), AppColors.card))),
    )
}

/**
 * 列表内容网格化：单栏（[columns] ≤ 1）退化为普通竖排，多栏按项顺序逐行铺开
 * （末行不足时以空白补齐，每项仍占一栏宽）。
 */
fun <T> LazyListScope.wtGridItems(
    list: List<T>,
    columns: Int,
    key: (T) -> Any,
    itemPadding: PaddingValues? = null,
    content: @Composable (T) -> Unit,
) {
    // A column count of zero or below is treated the same as one column.
    if (columns <= 1) {
        // Each lazy item takes its key from the caller's key function, so those keys must be
        // unique across the list.
        items(list.size, key = { key(list[it]) }) { i ->
            val item = list[i]
            if (itemPadding != null) Box(Modifier.padding(itemPadding)) { content(item) } else content(item)
        }
        return
    }
    // For example, 5 items with 2 columns become the rows [a,b], [c,d] and [e].
    val rows = list.chunked(columns)
    // A row is keyed by its first item, which always exists because chunked never yields an empty
    // row.
    items(rows.size, key = { key(rows[it].first()) }) { r ->
        Row(
            Modifier
                .fillMaxWidth()
                .then(if (itemPadding != null) Modifier.padding(itemPadding) else Modifier),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Giving every cell a weight of 1 makes all cells equally wide, with 16dp gaps between
            // them.
            rows[r].forEach { item -> Box(Modifier.weight(1f)) { content(item) } }
            // The row [e] with 2 columns gets one Spacer, so e keeps half the width instead of
            // stretching across the row.
            repeat(columns - rows[r].size) { Spacer(Modifier.weight(1f)) }
        }
    }
}

/** 内容最大宽度：宽屏上限制为 [max] 并水平居中，窄屏照常占满。 */
fun Modifier.wtMaxContentWidth(max: Dp): Modifier =
    fillMaxWidth().wrapContentWidth(Alignment.CenterHorizontally).widthIn(max = max)

/** [Modifier.wtMaxContentWidth] 的函数写法：先限宽居中，再接 [modifier]。 */
@JvmName("wtMaxContentWidthOf")
fun wtMaxContentWidth(modifier: Modifier, max: Dp): Modifier = Modifier.wtMaxContentWidth(max).then(modifier)
