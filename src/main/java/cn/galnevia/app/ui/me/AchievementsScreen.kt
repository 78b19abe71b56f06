/*
 * Builds the achievements page from rider data. badgesFrom turns footprint counts, kilometres,
 * RiderStats figures, the early-bird flag and an optional first-ride group count into a Badge list
 * through countBadge and flagBadge. AchievementsScreen loads footprint, first rides, membership
 * and rider stats in one LaunchedEffect and shows a spinner until that finishes. It then renders
 * BadgeTierGrid and opens BadgeUnlockDialog for earned badges that BadgeStore has not yet marked
 * seen. The grid groups badges by BadgeTier, and tapping a cell opens BadgeDetailSheet.
 * AchievementsHarness feeds the same grid with fixed badges and demo first rides.
 */
package cn.galnevia.app.ui.me

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import cn.galnevia.app.R
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.BadgeStore
import cn.galnevia.app.data.Footprint
import cn.galnevia.app.data.MembershipStore
import cn.galnevia.app.data.MyFirstRide
import cn.galnevia.app.data.RiderStats
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.common.wtMaxContentWidth
import cn.galnevia.app.ui.theme.AppColors

// 早鸟会员未点亮时的提示
private const val EARLY_BIRD_HINT = "早鸟终身专属"

// 演示首骑，仅预览用。
private val demoFirstRides = listOf(
    MyFirstRide("r1", "太湖源 · 指南村", "2026-10-20", "2026年10月20日", false, true, false),
    MyFirstRide("r2", "天目山环线", "2026-10-12", "2026年10月12日", true, false, true),
    MyFirstRide("r3", "莫干山盘山路 · 九曲十八弯到山顶观景台", "2026-09-30", "2026年9月30日", false, false, true),
)

/**
 * 由足迹计数、里程、骑行统计与早鸟布尔拼出全部勋章；[firstRides] 为 null 时不出开路先锋。
 */
fun badgesFrom(
    fp: Footprint?,
    isEarlyBird: Boolean,
    km: Int,
    firstRides: Int? = null,
): List<Badge> {
    // A null footprint falls back to 0 for every count, so each footprint badge still appears and
    // shows 0/target instead of being dropped.
    val routes = fp?.routeCount ?: 0
    val favorites = fp?.favoriteCount ?: 0
    val provinces = fp?.provinceCount ?: 0
    val cities = fp?.cityCount ?: 0
    // maxRideM is in metres and is cut to whole kilometres, so 199900 m becomes 199 and 一日两百 stays
    // unlit until a single ride reaches 200000 m.
    val dayKm = (RiderStats.maxRideM / 1000).toInt() // 单日里程取最远单骑

    // Built as a mutable copy so the optional 开路先锋 badge can be appended after the fixed set,
    // which ends with 早鸟会员.
    val all = buildList {
        // 打卡
        add(countBadge(Icons.Filled.TrackChanges, R.drawable.badge_checkin_1, "首次打卡", routes, 1, "条路线"))
        add(countBadge(Icons.Filled.Place, R.drawable.badge_checkin_10, "打卡达人", routes, 10, "条路线"))
        add(countBadge(Icons.Filled.LocalFireDepartment, R.drawable.badge_checkin_50, "打卡狂魔", routes, 50, "条路线"))
        add(countBadge(Icons.Filled.MilitaryTech, R.drawable.badge_checkin_100, "打卡宗师", routes, 100, "条路线"))
        // 收藏
        add(countBadge(Icons.Filled.Bookmark, R.drawable.badge_routes_20, "路线收藏家", favorites, 20, "条"))
        add(countBadge(Icons.Filled.LibraryBooks, R.drawable.badge_routes_50, "路线大藏家", favorites, 50, "条"))
        // 足迹
        add(countBadge(Icons.Filled.LocationCity, R.drawable.badge_cities_10, "城市猎人", cities, 10, "市"))
        add(countBadge(Icons.Filled.Apartment, R.drawable.badge_cities_30, "扫城高手", cities, 30, "市"))
        add(countBadge(Icons.Filled.Map, R.drawable.badge_prov_3, "三省通衢", provinces, 3, "省"))
        add(countBadge(Icons.Filled.Public, R.drawable.badge_prov_10, "走遍十省", provinces, 10, "省"))
        add(countBadge(Icons.Filled.Flag, R.drawable.badge_prov_34, "踏遍全国", provinces, 34, "省"))
        add(countBadge(Icons.Filled.Speed, R.drawable.badge_km_100, "百里挑一", km, 100, "km"))
        add(countBadge(Icons.Filled.Route, R.drawable.badge_km_1000, "千里走单骑", km, 1000, "km"))
        add(countBadge(Icons.Filled.Star, R.drawable.badge_km_5000, "万里摩途", km, 10000, "km"))
        add(countBadge(Icons.Filled.EmojiEvents, R.drawable.badge_km_30000, "三万里", km, 30000, "km"))
        // 骑行
        add(countBadge(Icons.Filled.PlayCircle, R.drawable.badge_rides_10, "起步骑", RiderStats.rides, 10, "次"))
        add(countBadge(Icons.Filled.ThumbUp, R.drawable.badge_rides_50, "老骑手", RiderStats.rides, 50, "次"))
        add(countBadge(Icons.Filled.Chair, R.drawable.badge_rides_100, "铁屁股", RiderStats.rides, 100, "次"))
        add(countBadge(Icons.Filled.CalendarMonth, R.drawable.badge_day_200, "一日两百", dayKm, 200, "km"))
        add(countBadge(Icons.Filled.Terrain, R.drawable.badge_ascent_3000, "登高客", RiderStats.ascentM, 3000, "m"))
        add(countBadge(Icons.Filled.Loop, R.drawable.badge_loops_5, "环线达人", RiderStats.loops, 5, "条"))
        add(countBadge(Icons.Filled.Air, R.drawable.badge_speed_120, "风驰电掣", RiderStats.topSpeedKmh, 120, "km/h"))
        add(countBadge(Icons.Filled.NightsStay, R.drawable.badge_night_5, "夜行者", RiderStats.nightRides, 5, "次"))
        // 会员
        add(flagBadge(Icons.Filled.Verified, R.drawable.badge_member_early, "早鸟会员", isEarlyBird, EARLY_BIRD_HINT))
    }.toMutableList()

    // 开路先锋：首骑分组数为 null 时不出
    firstRides?.let { all += flagBadge(Icons.Filled.SportsScore, 0, "开路先锋", FirstRideGroupRules.lit(it), "首骑一条路线") }
    // When a first-ride count was given, 开路先锋 is last and has art 0, so BadgeArt and BadgeCell
    // draw its icon on a circle rather than an image.
    return all
}

/** 计数型徽章：count >= target 即达成，进度按比例截到 0..1。 */
private fun countBadge(icon: ImageVector, art: Int, title: String, count: Int, target: Int, unit: String): Badge {
    // Unlock is count >= target. Progress is count/target clamped to 0..1; for example 43 of 50
    // gives 0.86 with detail "43/50条路线", and 60 of 50 gives 1 and "已达成". A target of 0 yields
    // progress 0.
    val unlocked = count >= target
    return Badge(
        icon,
        title,
        if (unlocked) "已达成" else "$count/$target$unit",
        unlocked,
        art,
        if (target > 0) (count.toFloat() / target).coerceIn(0f, 1f) else 0f,
        count,
        target,
    )
}

/** 开关型徽章：达成与否由布尔决定，不计数。 */
private fun flagBadge(icon: ImageVector, art: Int, title: String, unlocked: Boolean, hint: String): Badge =
    Badge(icon, title, if (unlocked) "已达成" else hint, unlocked, art, if (unlocked) 1f else 0f)

/** 已解锁行：已点亮数 / 全部徽章数。 */
internal fun unlockedLine(list: List<Badge>) = "已解锁 ${list.count { it.earned }} / ${list.size} 枚"

/** 早鸟会员：已付费且 earlyBird 为真。 */
fun achievementsEarlyBird(): Boolean = earlyBirdEarned()

/** 早鸟徽章点亮条件：已付费 且 早鸟身份。 */
private fun earlyBirdEarned(): Boolean =
    MembershipStore.isPaid() && MembershipStore.membership.earlyBird

/** 成就页：拉取足迹、首骑、会员与骑行统计后按档展示勋章网格。 */
@Composable
fun AchievementsScreen(onBack: () -> Unit, onOpenRoute: (String) -> Unit = {}) {
    // State filled by the LaunchedEffect below; the grid is not built until loading turns false.
    var fp by remember { mutableStateOf<Footprint?>(null) }
    var firstRides by remember { mutableStateOf<FirstRidesLoad?>(null) }
    // Not remembered, so it is read again on each recomposition. The recomposition caused by
    // loading = false therefore sees the membership state after MembershipStore.refresh().
    val earlyBird = earlyBirdEarned()
    var loading by remember { mutableStateOf(true) }
    // Earned badges that BadgeStore has not seen; a non-empty list shows the celebration dialog.
    var justUnlocked by remember { mutableStateOf<List<Badge>>(emptyList()) }
    val ctx = LocalContext.current
    // Keyed on Unit, so it runs once each time the screen enters composition, and its steps run in
    // order.
    LaunchedEffect(Unit) {
        // 失败→null→计数徽章按 0 计
        fp = runCatching { Api.service.footprint() }.getOrNull()
        // 首骑分组数据
        firstRides = FirstRideGroupRules.load(runCatching { Api.service.myFirstRides() })
        // Must finish before earlyBirdEarned() is read below, or the early-bird badge would be
        // judged on stale membership.
        MembershipStore.refresh() // 刷新会员状态，早鸟判定用
        // Synced before badgesFrom reads the RiderStats counters and totalKm.
        RiderStats.sync()
        // The grid appears first; the unlock dialog follows once justUnlocked is set a few lines
        // later.
        loading = false
        // 新解锁 = 已点亮且未看过，弹庆祝框
        val all = badgesFrom(
            fp,
            earlyBirdEarned(),
            RiderStats.totalKm,
            FirstRideGroupRules.badgeCount(firstRides),
        )
        // A badge's seen id comes from its art and title. Nothing is marked until the dialog
        // closes, so leaving without closing shows the same badges again next visit.
        justUnlocked = all.filter { it.earned && !BadgeStore.isSeen(BadgeStore.stableId(ctx, it.art, it.title)) }
    }
    Column(Modifier.fillMaxSize().background(AppColors.bg)) {
        ScreenHeader("成就勋章", onBack)
        // The spinner fills the area below the header while loading is true.
        if (loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = AppColors.brand)
            }
        } else {
            // Built again from the loaded state on every recomposition, with the same inputs the
            // effect used.
            val all = badgesFrom(
                fp,
                earlyBird,
                RiderStats.totalKm,
                FirstRideGroupRules.badgeCount(firstRides),
            )
            // Only a Loaded result adds the first-ride group row. Other FirstRidesLoad states
            // still reach badgeCount, which decides whether 开路先锋 exists.
            val firstLoaded = firstRides as? FirstRidesLoad.Loaded
            // 限制内容最大宽度
            Column(wtMaxContentWidth(Modifier.fillMaxSize(), 640.dp).padding(14.dp)) {
                // No selectedTitle is passed, so no detail sheet is open at first.
                BadgeTierGrid(
                    all,
                    firstRide = firstLoaded?.let { loaded -> { FirstRideGroup(loaded, onOpenRoute) } },
                    unlocked = unlockedLine(all),
                )
            }
        }
    }

    // 新解锁庆祝框：关闭时全部标记已看
    if (justUnlocked.isNotEmpty()) {
        // Closing marks every entry in justUnlocked as seen, including those beyond the three the
        // dialog draws.
        BadgeUnlockDialog(
            badges = justUnlocked,
            onClose = {
                BadgeStore.markSeen(justUnlocked.map { BadgeStore.stableId(ctx, it.art, it.title) })
                justUnlocked = emptyList()
            },
        )
    }
}

/**
 * 勋章图：有素材画素材，否则画图标圆牌。
 */
@Composable
fun BadgeArt(badge: Badge, size: Dp, modifier: Modifier = Modifier) {
    // Art 0 means no drawable, as with 开路先锋; those badges fall back to the icon disc.
    if (badge.art != 0) {
        Image(
            painterResource(badge.art),
            null,
            modifier.size(size),
            contentScale = ContentScale.Fit,
        )
    } else {
        // 无素材：品牌色圆牌 + 白图标
        Box(
            modifier
                .size(size)
                .background(AppColors.brand, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is 40% of the disc, so a 72 dp disc holds a 28.8 dp icon.
            Icon(
                badge.icon, null, modifier = Modifier.size(size * .4f),
                tint = Color.White,
            )
        }
    }
}

/**
 * 勋章网格：可选首骑分组 + 已解锁行 + 按档分组的勋章格。
 * [selectedTitle] 为初始打开详情的徽章标题。
 */
@Composable
private fun BadgeTierGrid(
    list: List<Badge>,
    selectedTitle: String? = null,
    firstRide: (@Composable () -> Unit)? = null,
    unlocked: String,
) {
    // Remembered without a key, so the initial lookup runs only on first composition. A null
    // selectedTitle matches no badge and leaves the sheet closed.
    var selected by remember { mutableStateOf(list.firstOrNull { it.title == selectedTitle }) }
    // Dismissing the sheet clears selected; tapping a cell sets it again.
    selected?.let { BadgeDetailSheet(it) { selected = null } }
    // Adaptive columns fit as many 100 dp cells as space allows. A 612 dp width with 12 dp gaps
    // gives (612+12)/(100+12) = 5 columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(100.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (firstRide != null) {
            // All item keys in the grid must be unique. The fixed keys here and badge titles below
            // share one key space, so badge titles must not repeat.
            item(key = "firstRideGroup", span = { GridItemSpan(maxLineSpan) }) {
                firstRide()
            }
        }
        item(key = "unlockedLine", span = { GridItemSpan(maxLineSpan) }) {
            Text(unlocked, color = AppColors.sub, fontSize = 12.sp)
        }
        // 分档：档头独占一整行，其后为该档徽章
        BadgeTier.entries.forEach { tier ->
            val group = tier.pick(list)
            if (group.isNotEmpty()) {
                // Each header spans the full row, and its number is the group size, so later
                // badges start on a new line.
                item(key = "tier_" + tier.name, span = { GridItemSpan(maxLineSpan) }) { TierHeader(tier, group.size) }
                items(items = group, key = { it.title }) { b -> BadgeCell(b) { selected = b } }
            }
        }
    }
}

@Composable
private fun TierHeader(tier: BadgeTier, count: Int) {
    // Bottom alignment lines up the 14 sp label and the 10 sp hint on their lower edge.
    Row(Modifier.fillMaxWidth().padding(top = 2.dp), verticalAlignment = Alignment.Bottom) {
        Text(tier.label + " " + count, color = AppColors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.size(8.dp))
        Text(tier.hint, color = AppColors.sub, fontSize = 10.sp, modifier = Modifier.padding(bottom = 1.dp))
    }
}


@Composable
private fun BadgeCell(badge: Badge, onClick: () -> Unit) {
    // 勋章格：图 + 名称 + 说明 + 进度条
    val shape = RoundedCornerShape(12.dp)
    // Clip comes before background and clickable, so both the fill and the touch ripple stay
    // inside the rounded corners.
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(shape)
            .background(if (badge.earned) AppColors.brand.copy(.10f) else AppColors.card, shape)
            .border(1.dp, if (badge.earned) AppColors.brand.copy(.5f) else AppColors.line, shape)
            .clickable(onClick = onClick).padding(vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (badge.art != 0) {
            // 未点亮：去饱和 + 降透明
            val grayFilter = if (badge.earned) null else ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) })
            Image(
                painterResource(badge.art), null,
                modifier = Modifier.size(56.dp).alpha(if (badge.earned) 1f else .38f),
                contentScale = ContentScale.Fit, colorFilter = grayFilter,
            )
        } else {
            // Fallback disc for art 0; it turns brand-coloured with a white icon once earned.
            Box(
                Modifier.size(52.dp)
                    .background(if (badge.earned) AppColors.brand else AppColors.line.copy(.55f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    badge.icon, null, Modifier.size(24.dp),
                    if (badge.earned) Color.White else AppColors.sub,
                )
            }
        }
        Spacer(Modifier.size(8.dp))
        Text(
            badge.title, color = if (badge.earned) AppColors.ink else AppColors.sub,
            fontSize = 12.sp, fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.size(2.dp))
        Text(
            badge.detail, color = if (badge.earned) AppColors.brand else AppColors.sub,
            fontSize = 10.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 6.dp),
        )
        // 进度条：仅未点亮且有进度时显示
        if (!badge.earned && badge.progress > 0f) {
            // The bar appears only for unearned badges with progress above zero, so a 0/100 badge
            // shows just its text.
            Spacer(Modifier.size(6.dp))
            Box(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp).height(3.dp)
                    .background(AppColors.line, RoundedCornerShape(2.dp)),
                contentAlignment = Alignment.TopStart,
            ) {
                // Fill width is held to at least 4%, so 1/100 (0.01) still draws a visible sliver
                // of 0.04.
                Box(
                    Modifier.fillMaxWidth(badge.progress.coerceIn(0.04f, 1f)).height(3.dp)
                        .background(AppColors.brand.copy(.75f), RoundedCornerShape(2.dp)),
                )
            }
        }
    }
}

/** 新解锁庆祝框：最多展示 3 枚。 */
@Composable
private fun BadgeUnlockDialog(badges: List<Badge>, onClose: () -> Unit) {
    // Only the first three badges are drawn. With five new badges, three appear and the footer
    // reads "共 5 枚".
    val shown = badges.take(3)
    // appeared starts false and turns true after the first frame, so animateFloatAsState fades the
    // art from 0 to 1.
    var appeared by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { appeared = true }
    Dialog(onDismissRequest = onClose) {
        Surface(shape = RoundedCornerShape(20.dp), color = AppColors.bg) {
            val artAlpha by animateFloatAsState(if (appeared) 1f else 0f, label = "appear")
            Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("解锁新勋章", color = AppColors.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.size(16.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    shown.forEach { badge ->
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            BadgeArt(badge, 72.dp, Modifier.alpha(artAlpha))
                            Spacer(Modifier.size(6.dp))
                            Text(badge.title, color = AppColors.ink, fontSize = 12.sp)
                        }
                    }
                }
                // The count line appears only when more badges were unlocked than the three shown.
                if (badges.size > shown.size) {
                    Spacer(Modifier.size(8.dp))
                    Text("共 ${badges.size} 枚", color = AppColors.sub, fontSize = 12.sp)
                }
                Spacer(Modifier.size(16.dp))
                TextButton(onClick = onClose) { Text("知道了", color = AppColors.brand) }
            }
        }
    }
}

/**
 * 勋章页预览：[earned] 控早鸟徽章，[startGoal] 打开指定徽章详情，[firstRideDemo] 选首骑演示态。
 */
@Composable
fun AchievementsHarness(earned: Boolean = false, startGoal: String? = null, firstRideDemo: String? = null) {
    // The harness builds the early-bird badge by hand, and earned decides whether it is lit.
    val memberBadge = if (earned) {
        Badge(Icons.Filled.Verified, "早鸟会员", "已达成", true, R.drawable.badge_member_early, 1f)
    } else {
        Badge(Icons.Filled.Verified, "早鸟会员", EARLY_BIRD_HINT, false, R.drawable.badge_member_early, 0f)
    }
    // A fixed badge set with hand-set progress that matches its detail text, for example 0.86 for
    // 43/50. Nothing is read from Api or the stores.
    val allBadges = listOf(
        Badge(Icons.Filled.TrackChanges, "首次打卡", "已达成", true, R.drawable.badge_checkin_1, 1f),
        Badge(Icons.Filled.Place, "打卡达人", "已达成", true, R.drawable.badge_checkin_10, 1f),
        Badge(Icons.Filled.Speed, "百里挑一", "已达成", true, R.drawable.badge_km_100, 1f),
        Badge(Icons.Filled.LocalFireDepartment, "打卡狂魔", "43/50条路线", false, R.drawable.badge_checkin_50, .86f, 43, 50),
        Badge(Icons.Filled.Route, "千里走单骑", "640/1000km", false, R.drawable.badge_km_1000, .64f, 640, 1000),
        Badge(Icons.Filled.LocationCity, "城市猎人", "4/10市", false, R.drawable.badge_cities_10, .40f, 4, 10),
        Badge(Icons.Filled.Map, "三省通衢", "1/3省", false, R.drawable.badge_prov_3, .33f, 1, 3),
        Badge(Icons.Filled.MilitaryTech, "打卡宗师", "0/100条路线", false, R.drawable.badge_checkin_100, 0f, 0, 100),
        Badge(Icons.Filled.Flag, "踏遍全国", "0/34省", false, R.drawable.badge_prov_34, 0f, 0, 34),
        memberBadge,
        Badge(Icons.Filled.PlayCircle, "起步骑", "3/10次", false, R.drawable.badge_rides_10, .30f, 3, 10),
        Badge(Icons.Filled.Terrain, "登高客", "900/3000m", false, R.drawable.badge_ascent_3000, .30f, 900, 3000),
        Badge(Icons.Filled.Chair, "铁屁股", "0/100次", false, R.drawable.badge_rides_100, 0f, 0, 100),
        Badge(Icons.Filled.NightsStay, "夜行者", "0/5次", false, R.drawable.badge_night_5, 0f, 0, 5),
        Badge(Icons.Filled.Bookmark, "路线收藏家", "0/20条", false, R.drawable.badge_routes_20, 0f, 0, 20),
        Badge(Icons.Filled.LibraryBooks, "路线大藏家", "0/50条", false, R.drawable.badge_routes_50, 0f, 0, 50),
        Badge(Icons.Filled.Apartment, "扫城高手", "0/30市", false, R.drawable.badge_cities_30, 0f, 0, 30),
        Badge(Icons.Filled.Public, "走遍十省", "0/10省", false, R.drawable.badge_prov_10, 0f, 0, 10),
        Badge(Icons.Filled.Star, "万里摩途", "0/10000km", false, R.drawable.badge_km_5000, 0f, 0, 10000),
        Badge(Icons.Filled.EmojiEvents, "三万里", "0/30000km", false, R.drawable.badge_km_30000, 0f, 0, 30000),
        Badge(Icons.Filled.ThumbUp, "老骑手", "0/50次", false, R.drawable.badge_rides_50, 0f, 0, 50),
        Badge(Icons.Filled.CalendarMonth, "一日两百", "0/200km", false, R.drawable.badge_day_200, 0f, 0, 200),
        Badge(Icons.Filled.Loop, "环线达人", "0/5条", false, R.drawable.badge_loops_5, 0f, 0, 5),
        Badge(Icons.Filled.Air, "风驰电掣", "0/120km/h", false, R.drawable.badge_speed_120, 0f, 0, 120),
    )
    // 首骑演示态：未知或未给出时不出首骑分组与开路先锋
    val badgeState: FirstRidesLoad.Loaded? = when (firstRideDemo) {
        "menu", "three", "confirm" -> FirstRidesLoad.Loaded(demoFirstRides, demoFirstRides.size)
        "empty" -> FirstRidesLoad.Loaded(emptyList(), 0)
        else -> null
    }
    // The same flagBadge call as in badgesFrom. An unknown or null firstRideDemo gives a null
    // state, so neither 开路先锋 nor the first-ride row appears.
    val demoBadge = FirstRideGroupRules.badgeCount(badgeState)?.let {
        flagBadge(Icons.Filled.SportsScore, 0, "开路先锋", FirstRideGroupRules.lit(it), "首骑一条路线")
    }
    val list = allBadges + listOfNotNull(demoBadge)
    // Unlike AchievementsScreen, the content width is not limited here.
    Column(Modifier.fillMaxSize().background(AppColors.bg)) {
        ScreenHeader("成就勋章", {})
        Column(Modifier.fillMaxSize().padding(14.dp)) {
            // startGoal is passed as selectedTitle, so a matching title opens its detail sheet on
            // first composition.
            BadgeTierGrid(
                list,
                startGoal,
                badgeState?.let { demoLoaded ->
                    {
                        // "menu" passes the last demo route id as the fourth argument, and
                        // "confirm" passes it as the fifth. "three" and "empty" pass null for
                        // both.
                        FirstRideGroup(
                            demoLoaded, {}, true,
                            if (firstRideDemo == "menu") demoFirstRides.last().routeId else null,
                            if (firstRideDemo == "confirm") demoFirstRides.last().routeId else null,
                        )
                    }
                },
                unlockedLine(list),
            )
        }
    }
}
