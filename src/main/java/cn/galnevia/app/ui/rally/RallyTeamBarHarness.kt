/*
 * Preview screens for the rally team progress bar and the member pins. The two bar harnesses draw
 * every scenario in TeamBarShots.cases, one on a light background and one on a dark gradient. The
 * pin gallery draws each pin status at several sizes and zoom levels on light and dark strips.
 * Each pin comes from TeamPinRenderer as a bitmap, which PinImage caches and shows.
 * RallyBarPageHarness builds a demo RallyViewModel for the chosen kind and passes it to
 * RallyScreen. It also writes to the shared RallyLive object, so those values stay set after the
 * page is gone.
 */
package cn.galnevia.app.ui.rally

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.ui.theme.AppColors

import java.time.OffsetDateTime

/**
 * 车队进度条打样 harness:对 [TeamBarShots] 的每个场景,在亮色底上渲染一遍 [RallyTeamBar],
 * 每条进度条上方标场景说明.
 */
@Composable
fun TeamBarLightHarness() {
    // Padding comes after verticalScroll, so it sits inside the scrolled content. The caption and
    // the bar are separate children, so the 14dp spacing also falls between each caption and its
    // own bar.
    Column(
        Modifier.fillMaxSize().background(AppColors.bg).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        for (c in TeamBarShots.cases) {
            Text(c.caption, color = AppColors.sub, fontSize = 12.sp)
            // Only `selected` comes from the case; the light, non-compact style is fixed for every
            // scenario.
            RallyTeamBar(c.model, darkStyle = false, selected = c.selected, compact = false)
        }
    }
}

/** 暗色渐变底打样 —— 同 [TeamBarLightHarness] 的场景以 darkStyle 再过一遍 */
@Composable
fun TeamBarDarkHarness() {
    // The gradient is drawn before verticalScroll, so it fills the visible viewport rather than
    // stretching over the full scrolled height.
    Column(
        Modifier.fillMaxSize()
            .background(
                Brush.verticalGradient(listOf(Color(0xFFE9EEF0), AppColors.sub, Color(0xFF2A3430))),
            )
            .verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        for (c in TeamBarShots.cases) {
            // The caption uses AppColors.ink here, where the light harness uses AppColors.sub.
            Text(c.caption, color = AppColors.ink, fontSize = 12.sp)
            RallyTeamBar(c.model, darkStyle = true, selected = c.selected, compact = false)
        }
    }
}

/** 队员针打样:地图针与进度条针在不同底色、不同放大倍数下各状态的外观. */
@Composable
fun TeamPinGalleryHarness() {
    // The density is read once and used for two things: the renderer uses it to size pins in
    // pixels, and PinImage uses it to convert them back to dp.
    val density = LocalDensity.current.density
    // 打样用队员信息,memberId 固定为 "u",首字取名字第一个字
    fun info(
        name: String, status: TeamStatus,
        selected: Boolean = false, highlighted: Boolean = false,
    ) = TeamPinInfo(
        memberId = "u", name = name, initial = name.take(1),
        status = status, isSelf = selected, isHighlighted = highlighted, avatarUrl = "",
    )
    // Later rows pick pins by position: 0 moving, 1 parked, 2 stale, 3 SOS, 4 off route, 5
    // highlighted (labelled "arrived ✓"). Reordering this list makes the row labels wrong. Every
    // item has memberId "u", and the `selected` argument of info becomes isSelf.
    val items = listOf(
        info("阿杰", TeamStatus.MOVING), info("老王", TeamStatus.PARKED),
        info("小林", TeamStatus.STALE), info("大壮", TeamStatus.SOS),
        info("阿强", TeamStatus.OFF_ROUTE), info("阿福", TeamStatus.MOVING, highlighted = true),
    )

    // 一行打样:上方说明文字,下方给定底色的横排针
    @Composable
    fun row(
        label: String, bg: Color,
        content: @Composable () -> Unit,
    ) {
        // row emits the label and the strip as two children of the outer Column, so the Column's
        // 8dp spacing separates them.
        Text(label, color = AppColors.sub, fontSize = 12.sp)
        // Bottom alignment lines up pins of different heights, such as the 24dp pin next to the
        // 28dp self pin, along their base.
        Row(
            Modifier.fillMaxWidth().background(bg).padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Bottom,
        ) { content() }
    }

    Column(
        Modifier.fillMaxSize().background(AppColors.bg).verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each background pass draws all six pins in map style at 1x.
        for ((bgLabel, bg) in listOf("浅底" to Color(0xFFDCE6DD), "深底" to Color(0xFF26302B))) {
            row("地图针 · 36dp(1×)· $bgLabel · 在动 / 停车 / 没更新 / 求救 / 偏离 / 已到✓", bg) {
                for (m in items) {
                    PinImage(m, TeamPinStyle.map(TeamPins.pinLabel(m.name), 0),
                        density, 1f)
                }
            }
        }
        // take(3) keeps moving, parked and stale, which is the order the label lists.
        row("地图针 · 2× 放大(看角标笔画)· 在动 / 停车 / 没更新", Color(0xFFDCE6DD)) {
            for (m in items.take(3)) {
                PinImage(m, TeamPinStyle.map(TeamPins.pinLabel(m.name), 0),
                    density, 2f)
            }
        }
        // 求救针的呼吸相位取 0 / 1 各画一次
        row("地图针 · 2× · 求救的两个呼吸相位 / 偏离", Color(0xFFDCE6DD)) {
            // items[3] is the SOS member and items[4] the off-route one; the two SOS calls differ
            // only in the second argument of map.
            PinImage(items[3], TeamPinStyle.map(TeamPins.pinLabel(items[3].name), 0), density, 2f)
            PinImage(items[3], TeamPinStyle.map(TeamPins.pinLabel(items[3].name), 1), density, 2f)
            PinImage(items[4], TeamPinStyle.map(TeamPins.pinLabel(items[4].name), 0), density, 2f)
        }
        // Bar-style pins, first on white and then on AppColors.ink, each followed by a self pin
        // made with selected = true and bar(true).
        for ((bgLabel, bg) in listOf("浅底" to Color.White, "深底" to AppColors.ink)) {
            row("进度条针 · 24dp(我 28dp)· $bgLabel", bg) {
                for (m in items) PinImage(m, TeamPinStyle.bar(false), density, 1f)
                PinImage(info("老张", TeamStatus.MOVING, selected = true), TeamPinStyle.bar(true), density, 1f)
            }
        }
        // The 3x rows show the same three statuses as the 2x map row, but in bar style.
        row("进度条针 · 3× · 在动 / 停车 / 没更新", Color.White) {
            for (m in items.take(3)) PinImage(m, TeamPinStyle.bar(false), density, 3f)
        }
        row("进度条针 · 3× · 求救 / 偏离 / 已到✓", Color.White) {
            PinImage(items[3], TeamPinStyle.bar(false), density, 3f)
            PinImage(items[4], TeamPinStyle.bar(false), density, 3f)
            PinImage(items[5], TeamPinStyle.bar(false), density, 3f)
        }
        // A dark strip holding two self pins: one moving and one in SOS.
        row("进度条针 · 3× · 我(28dp,粗白描边)· 求救的我", AppColors.ink) {
            PinImage(info("老张", TeamStatus.MOVING, selected = true), TeamPinStyle.bar(true), density, 3f)
            PinImage(info("老张", TeamStatus.SOS, selected = true), TeamPinStyle.bar(true), density, 3f)
        }
    }
}

/**
 * The pin is rendered at real device density and only scaled for display. For example, a bitmap
 * 108 px wide at density 3 is shown 36dp wide, or 72dp at zoom 2.
 */
@Composable
private fun PinImage(m: TeamPinInfo, style: TeamPinStyle, density: Float, zoom: Float) {
    // zoom 只影响显示尺寸,不进 remember 键
    val img = remember(m, style, density) { TeamPinRenderer.render(m, style, density) }
    // Converting to ImageBitmap is cached per rendered image, so it runs again only when the
    // render result changes.
    val bmp = remember(img) { img.bitmap.asImageBitmap() }
    // 位图像素按密度折回 dp,再按 zoom 放大显示
    Image(bmp, null, Modifier.size(
        (img.bitmap.width / density * zoom).dp,
        (img.bitmap.height / density * zoom).dp,
    ), filterQuality = FilterQuality.High)
}

/**
 * 页面级打样 harness —— 把进度条放回真实 RallyScreen 上看全貌.
 * kind 决定呈现:ride(骑行中)/ riding(骑行中 + 骑行模式)/ gather(集合)/ 其他(待出发).
 */
@Composable
fun RallyBarPageHarness(kind: String) {
    // demo vm —— 开始时间取 40 分钟前
    val vm = remember(kind) {
        // startedAt is an ISO offset timestamp taken inside remember(kind), so it is fixed until
        // kind changes.
        val startedAt = OffsetDateTime.now().minusMinutes(40).toString()
        // Any kind other than "ride", "riding" or "gather" falls through to the pending layout.
        when (kind) {
            "ride" -> {
                // Six members with increasing distances; "me" is the current user and has the
                // initiator role.
                val list = listOf(
                    TeamBarShots.m("me", "老张", distanceKm = 26.2, lat = 30.14, lng = 118.8).copy(role = "initiator"),
                    TeamBarShots.m("mov", "阿杰", distanceKm = 49.0, lat = 30.13, lng = 118.9),
                    TeamBarShots.m("park", "老王", status = "stopped", distanceKm = 59.0, speedKmh = 0.0, lat = 30.12, lng = 119.0),
                    TeamBarShots.m("stale", "小林", distanceKm = 78.5, staleSec = 200, lat = 30.11, lng = 119.1),
                    TeamBarShots.m("sos", "大壮", distanceKm = 98.0, sos = true, lat = 30.1, lng = 119.2),
                    TeamBarShots.m("off", "阿强", status = "off_route", distanceKm = 114.5, lat = 30.05, lng = 119.3),
                )
                // The snapshot's status is overridden to "riding", and its start time is set to
                // the value computed above.
                val snap = RallyHarness.snapshot(list).copy(startedAt = startedAt, status = "riding")
                RallyViewModel(rallyId = "ride_demo", snapshot = snap,
                    polyline = RallyHarness.demoPolyline, currentUserId = "me")
            }
            "riding" -> {
                // The same list as "ride"; the only difference is that ridingMode is set on the
                // view model after it is built.
                val list = listOf(
                    TeamBarShots.m("me", "老张", distanceKm = 26.2, lat = 30.14, lng = 118.8).copy(role = "initiator"),
                    TeamBarShots.m("mov", "阿杰", distanceKm = 49.0, lat = 30.13, lng = 118.9),
                    TeamBarShots.m("park", "老王", status = "stopped", distanceKm = 59.0, speedKmh = 0.0, lat = 30.12, lng = 119.0),
                    TeamBarShots.m("stale", "小林", distanceKm = 78.5, staleSec = 200, lat = 30.11, lng = 119.1),
                    TeamBarShots.m("sos", "大壮", distanceKm = 98.0, sos = true, lat = 30.1, lng = 119.2),
                    TeamBarShots.m("off", "阿强", status = "off_route", distanceKm = 114.5, lat = 30.05, lng = 119.3),
                )
                val snap = RallyHarness.snapshot(list).copy(startedAt = startedAt, status = "riding")
                RallyViewModel(rallyId = "ride_demo", snapshot = snap,
                    polyline = RallyHarness.demoPolyline, currentUserId = "me").apply { ridingMode = true }
            }
            "gather" -> {
                // The gather list: two members are arrived and close by, two are farther off, and
                // "u" has no coordinates and staleSec and speedKmh set to null.
                val list = listOf(
                    TeamBarShots.m("me", "老张", gatherKm = 1.2, lat = 30.17, lng = 119.45).copy(role = "initiator"),
                    TeamBarShots.m("a", "阿杰", gatherKm = 0.1, arrived = true, lat = 30.1605, lng = 119.4402),
                    TeamBarShots.m("b", "老王", gatherKm = 0.2, arrived = true, lat = 30.158, lng = 119.4395),
                    TeamBarShots.m("c", "小林", gatherKm = 3.2, lat = 30.19, lng = 119.46),
                    TeamBarShots.m("u", "大壮", staleSec = null, speedKmh = null, offTrack = false),
                )
                // gatherStage is forced to 2 after gatherSnapshot builds the snapshot, and this
                // view model is given no polyline.
                val snap = RallyHarness.gatherSnapshot(list, false).copy(gatherStage = 2)
                RallyViewModel(rallyId = "ride_demo", snapshot = snap,
                    polyline = null, currentUserId = "me")
            }
            else -> {
                // Every member has mapHidden set, and "me" is also flagged offTrack.
                val list = listOf(
                    TeamBarShots.m("me", "老张", speedKmh = null, offTrack = true, mapHidden = true),
                    TeamBarShots.m("a", "阿杰", distanceKm = 49.0, speedKmh = null, mapHidden = true),
                    TeamBarShots.m("b", "老王", status = "stopped", distanceKm = 59.0, speedKmh = null, mapHidden = true),
                    TeamBarShots.m("c", "小林", distanceKm = 78.5, staleSec = 200, speedKmh = null, mapHidden = true),
                )
                // The status is "pending" with routeReady set, and the text explains that map
                // positions appear only once the rider is on the route.
                val snap = RallyHarness.snapshot(list).copy(
                    startedAt = startedAt, status = "pending", routeReady = true,
                    pendingGatheringText = "进度条上能看到队友进度,地图位置等你骑上路线后可见",
                )
                RallyViewModel(rallyId = "ride_demo", snapshot = snap,
                    polyline = RallyHarness.demoPolyline, currentUserId = "me")
            }
        }
    }
    // 打样页固定为定位正常、已授予精确定位
    LaunchedEffect(kind) {
        // These are writes to the shared RallyLive object. They run after the first composition
        // and again whenever kind changes.
        RallyLive.pingFailures = 0
        RallyLive.locationGrant = RallyLive.LocationGrant.FINE
    }
    // All four kinds reuse the rally id "ride_demo" and the same rally name; onBack does nothing.
    RallyScreen(rallyId = "ride_demo", rallyName = "周六大明山",
        viewModel = vm, onBack = {})
}
