/*
 * Renders the discover screen, the route card list and the filter sheet from fixed sample data, so
 * that each can be viewed without live results. DiscoverHarness selects a DiscoverState by its
 * kind string, loads it into a new DiscoverViewModel through fixture, and then hands that model to
 * DiscoverScreen. harnessRoute and route turn a few parameters into RouteSummary values and fill
 * the other fields with constants. DiscoverCardsHarness stacks ten such cards in a scrolling
 * column. DiscoverFilterHarness shows the filter sheet with a constant match count.
 */
package cn.galnevia.app.ui.discover

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.Difficulty
import cn.galnevia.app.data.Region
import cn.galnevia.app.data.RouteOutline
import cn.galnevia.app.data.RouteSummary
import cn.galnevia.app.data.TravelMode
import cn.galnevia.app.ui.theme.AppColors

/** 调试/验证入口。
 *  kind: discoverfew(结果很少) · discoverfiltered(有效筛选)
 *        · discoverregionempty(区域无路线) · 其他(默认状态) */
@Composable
fun DiscoverHarness(kind: String) {
    // remember has no key, so the model and its fixture are created once and then reused on every
    // recomposition.
    val vm = remember {
        DiscoverViewModel().apply {
            // These three regions are at district, province and city level. Each one is used by
            // exactly one kind below: ling for discoverregionempty, zj for discoverfiltered and hz
            // for discoverfew.
            val ling = Region("r1", "330112", "临安区", "district", null, 119.7247, 30.2338)
            val zj = Region("r2", "330000", "浙江省", "province", null, 120.1, 29.1)
            val hz = Region("r3", "330100", "杭州市", "city", null, 120.15, 30.27)
            // fixture runs inside apply, so the state is already in place before DiscoverScreen
            // first reads the model. Every branch sets hasMore to false. An unrecognised kind
            // falls through to a state where only hasMore is set.
            fixture(
                when (kind) {
                    "discoverfew" -> DiscoverState(
                        query = DiscoverQuery().pickRegion(hz),
                        routes = listOf(harnessRoute(1, "西湖-龙坞环线", 48), harnessRoute(2, "天目山盘山往返", 86)),
                        hasMore = false,
                    )
                    "discoverfiltered" -> DiscoverState(
                        query = DiscoverQuery().pickRegion(zj).copy(filters = DiscoverFilterSet(difficulty = Difficulty.expert)),
                        hasMore = false,
                    )
                    "discoverregionempty" -> DiscoverState(
                        query = DiscoverQuery().pickRegion(ling),
                        hasMore = false,
                    )
                    else -> DiscoverState(hasMore = false)
                },
            )
        }
    }
    // The screen draws only what the fixture placed in the model.
    DiscoverScreen(vm = vm)
}

/**
 * Distance and duration both scale from km, at 1000 m and 60 s per kilometre. For example, km = 48
 * gives 48000 m and 2880 s, with id "fx1" for i = 1.
 */
private fun harnessRoute(i: Int, name: String, km: Int) = RouteSummary(
    id = "fx$i", title = name, travelMode = TravelMode.moto, distanceM = km * 1000,
    durationS = km * 60, difficulty = Difficulty.medium, regionName = "杭州市",
    authorName = "骑手甲",
)

/** 发现页路线卡片样例：复刻/有距离/无距离、非铺装、示意轮廓、绝对/相对地址封面。 */
@Composable
fun DiscoverCardsHarness() {
    // The samples vary one card input at a time. featured becomes curvy, rating is passed as
    // nearKm, curated = false switches the author to 骑手甲 with authorIsSystem false, and c7 sets
    // outlineMode, so it carries an outline and no polyline. c9 and c10 cover an absolute and a
    // relative cover address.
    val samples = listOf(
        route("c1", "湖景·西湖→龙井村环线", 31, 5280, region = "杭州市 · 西湖区", likes = 11, rating = 4.1, featured = true),
        route("c2", "绿道·滨江彩虹快速路→白马湖环线经过钱塘江南岸再回到起点",
            28, 3400, region = "杭州市 · 滨江区", likes = 9, rating = 12.0, tags = listOf("绿道")),
        route("c3", "复刻 0、有距离:风景·云石→石牛山", 72, 7200, region = "杭州市 · 萧山区", likes = 0, rating = 25.4, tags = listOf("系统精选", "风景")),
        route("c4", "有复刻、无距离:古镇·塘栖一日", 66, 7000, region = "杭州市 · 临平区", likes = 5, rating = null, tags = listOf("ADV", "古镇")),
        route("c5", "复刻 0、无距离:等你首骑", 120, 10_000, region = "浙江省 · 建德市", likes = 0, rating = null, loop = true),
        route("c6", "临安至富阳的山间飞驰", 29, 1500, Difficulty.medium, curated = false, likes = 3, rating = 41.0, region = "杭州市 · 临安区"),
        route("c7", "越野·别人的非铺装(示意轮廓)", 54, 9000, Difficulty.hard, terrain = "offroad", outlineMode = true,
            likes = 2, rating = 180.0, region = "丽水市 · 遂昌县"),
        route("c8", "部分非铺装、不弯", 40, 5000, Difficulty.medium, terrain = "mixed", likes = 1, rating = 0.6,
            region = "湖州市 · 安吉县"),
        route("c9", "封面图:绝对地址", 60, 6000, region = "杭州市 · 桐庐县", coverUrl = "https://app-host.example/appicon-512.png"),
        route("c10", "封面图失败退回线条:相对地址 404", 60, 6000, region = "杭州市 · 桐庐县", coverUrl = "/v1/route-covers/not-found.png"),
    )
    // Background comes before verticalScroll and padding comes after it, so the 16.dp padding
    // scrolls with the cards. Every card gets a no-op click handler.
    Column(
        Modifier.fillMaxSize().background(AppColors.bg).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start,
    ) { samples.forEach { DiscoverRouteCard(it, {}) } }
}

/** outlineMode 时不带轨迹，改用示意轮廓。 */
private fun route(
    id: String, name: String,
    distanceKm: Int = 86, durationS: Int = 8100, difficulty: Difficulty = Difficulty.easy,
    terrain: String? = null, curated: Boolean = true, likes: Int = 12, rating: Double? = 18.4,
    featured: Boolean = false, region: String = "杭州市 · 余杭区", tags: List<String> = emptyList(),
    loop: Boolean = false, coverUrl: String? = null,
    outlineMode: Boolean = false,
): RouteSummary = RouteSummary(
    id = id, title = name, travelMode = TravelMode.moto,
    distanceM = distanceKm * 1000, durationS = durationS, difficulty = difficulty, tags = tags,
    regionName = region, authorName = if (curated) "系统精选" else "骑手甲", authorIsSystem = curated,
    likeCount = likes, coverUrl = coverUrl,
    thumbPolyline = if (outlineMode) null else HARNESS_POLY, nearKm = rating, curvy = featured,
    surface = terrain, geometry = if (outlineMode) "outline" else null,
    outline = if (outlineMode)
        RouteOutline(
            w = 1.0,
            h = 0.7,
            points = listOf(listOf(0.02, 0.60), listOf(0.20, 0.20), listOf(0.45, 0.50), listOf(0.70, 0.10), listOf(0.98, 0.42)),
        ) else null,
)

/**
 * Every sample without outlineMode shares this thumbnail track: five comma-separated coordinate
 * pairs joined by semicolons.
 */
private const val HARNESS_POLY = "120.05,30.35;120.12,30.28;120.08,30.2;120.2,30.15;120.28,30.22"

/** 筛选弹窗预览：难度 easy，匹配数估算固定返回 12。 */
@Composable
fun DiscoverFilterHarness() {
    // The sheet sits on the card colour, 24.dp below the top edge.
    Column(
        Modifier.fillMaxSize().background(AppColors.card).padding(top = 24.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // The arguments are positional: a filter set with difficulty easy, the count 12, a lambda
        // that returns 12 for any input, and two callbacks that do nothing.
        DiscoverFilterSheet(
            DiscoverFilterSet(difficulty = Difficulty.easy),
            12,
            { 12 },
            {},
            {},
        )
    }
}
