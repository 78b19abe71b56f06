/*
 * Builds fixed navigation-plan JSON in memory and passes it through the real decoder into
 * SegmentReviewScreen, so the multi-plan picker can run offline. The JSON text is assembled
 * bottom-up: arc makes a polyline, leg wraps it, plan joins the legs, and withCandidates appends a
 * candidates array. candidatesResponseJson picks one set by name. CandidatesHarness decodes it and
 * holds either a CandidateSet or a single flat plan in Compose state, replacing that state on
 * every road toggle or plan switch. CandidatesWalkHarness instead installs a stub server and a
 * test profile, opens the map screen, and removes the stub when it leaves composition.
 */
package cn.galnevia.app.ui.nav

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.CandidateSet
import cn.galnevia.app.data.DebugNetStub
import cn.galnevia.app.data.MotoGateStore
import cn.galnevia.app.data.NavSegmentPlan
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.SearchHistory
import cn.galnevia.app.ui.map.MapScreen
import cn.galnevia.app.ui.theme.AppColors
import java.util.Locale
import kotlin.math.PI
import kotlin.math.sin

// 多方案选择流程的离线验证夹具:把喂给导航页的计划 JSON 做成几组固定数据,
// 走真实解码 → CandidateSet → SegmentReviewScreen。
// 假路线的 polyline 只是示意,不是真路径.

private const val ROAD_FAST = "个别收费站可能禁止摩托通行,请以现场标志为准"
/**
 * Used as leg reason text: ROAD_FAST on express legs, ROAD_OK on surface legs. Both are pasted
 * into JSON unescaped, so they must not contain quotes or backslashes.
 */
private const val ROAD_OK = "该省摩托禁止上高速,本段走地面道路"

// 示意坐标(经度, 纬度),不必精确到路网.
private val YICHUAN = P(112.43, 34.42)     // 伊川县
private val DENGFENG = P(113.05, 34.46)     // 登封市
private val XINZHENG = P(113.74, 34.40)     // 新郑
private val XINGYANG = P(113.38, 34.79)     // 荥阳
private val ZHENGZHOU = P(113.66, 34.77)    // 郑州
private val ZHONGMOU = P(114.02, 34.72)     // 中牟
private val WEISHI = P(114.19, 34.41)       // 尉氏
private val KAIFENG = P(114.37, 34.80)      // 开封

/**
 * 多方案选择的验证夹具。
 *
 * - [name] 选择 [candidatesResponseJson] 中的一组数据,解码失败时显示提示.
 * - [sel] 可选:给出时预先选中该 id 的方案;无效或未给则停在默认.
 */
@Composable
fun CandidatesHarness(name: String = "candidates3", sel: String? = null) {
    // Keyed on name, so decoding reruns only when the fixture changes. runCatching turns any
    // decode exception into null, and the elvis then returns the error Text instead of crashing.
    val plan = remember(name) {
        runCatching {
            Api.json.decodeFromString(
                NavSegmentPlan.serializer(),
                candidatesResponseJson(name),
            )
        }.getOrNull()
    } ?: return Text("夹具 $name 的 JSON 解码失败", modifier = Modifier.fillMaxSize(), color = AppColors.dangerDeep)

    // 备选集(flavor A):无备选 → null,兜底 flavor B(直渲 SegmentReviewScreen).
    var set by remember(name) {
        // A non-numeric sel is dropped by toIntOrNull, and a null from select falls back to base.
        // With candidates3, sel="2" starts on the third plan. The key is name only, so changing
        // sel alone keeps the current state.
        mutableStateOf(
            CandidateSet.from(plan)?.let { base ->
                // sel=N 预选 id 为 N 的方案;无效/未给则停在默认.
                sel?.toIntOrNull()?.let { idx -> base.select(idx) ?: base } ?: base
            },
        )
    }

    // 区分 flavor 用 set==null:null→B,否则 A.
    val cur = set
    // Flavor B is reached when from yields null, as with candidatesold, which has no candidates
    // array.
    if (cur == null) {
        // The plan is copied into its own state so toggles build on each other. It resets when
        // name changes.
        var flat by remember(name) { mutableStateOf(plan) }
        SegmentReviewScreen(
            flat,
            false,
            onForce = { seq, express -> flat = flipLeg(flat, seq, express) },
            onStart = {},
            onCancel = {},
        )
        // Returning here keeps the flavor A screen from also rendering.
        return
    }

    // flavor A:换线作用到当前所选方案,用 replace 写回备选集;切方案用 select.
    val sel = cur.selected
    // Each lambda captures this composition's cur. Assigning set triggers recomposition with a
    // fresh cur. replace keeps the selected id and its selectedForce value and swaps only the
    // plan.
    SegmentReviewScreen(
        sel,
        false,
        onForce = { seq, express ->
            set = cur.replace(cur.selectedId, flipLeg(cur.selected, seq, express), cur.selectedForce)
        },
        onStart = {},
        onCancel = {},
        candidates = cur,
        onSelectCandidate = { id -> set = cur.select(id) },
    )
}

/** 只换指定 seq 那段的 road,其余段原样. */
private fun flipLeg(p: NavSegmentPlan, seq: Int, express: Boolean): NavSegmentPlan =
    p.copy(legs = p.legs.map { if (it.seq == seq) it.copy(road = if (express) "express" else "national") else it })

/** 在两点间沿法向隆起铺点成 polyline("lon,lat;..."),bulge 决定隆起幅度与方向. */
private fun arc(from: P, to: P, bulge: Double, n: Int = 18): String {
    // These are deltas in degrees: lon is x and lat is y.
    val dx = to.lon - from.lon
    val dy = to.lat - from.lat
    // 垂直于走向的法向,沿它抬高,使路线呈弧而非直线
    val nx = -dy
    // (-dy, dx) is the span rotated a quarter turn counterclockwise and has the same length as the
    // span, so bulge is a fraction of the span. Positive values bow left of travel and negative
    // values bow right. Example, Yichuan→Kaifeng with dx=1.94, dy=0.38 and bulge 0.11: at t=0.5
    // lon shifts by -0.0418 and lat by 0.2134.
    val ny = dx
    val step = (0..n).map { i ->
        val t = i.toDouble() / n
        // sin(πt) is zero at t=0 and t=1. Both offsets, including the extra latitude ripple, are
        // scaled by it, so the first and last of the n+1 points sit exactly on from and to.
        val lift = bulge * kotlin.math.sin(PI * t)        // 沿程起伏(两端为 0)
        val lon = from.lon + dx * t + nx * lift
        // 纬度上再叠一细微正弦起伏,让弧沿程不完全光滑
        val lat = from.lat + dy * t + ny * lift + 0.012 * kotlin.math.sin(2 * PI * t * 3) * kotlin.math.sin(PI * t)
        "%.4f,%.4f".format(Locale.ROOT, lon, lat)
    }
    // Locale.ROOT keeps a dot as the decimal separator whatever the device locale. Commas
    // therefore only separate lon from lat, and semicolons separate points.
    return step.joinToString(";")
}

/** 拼一段 leg JSON. */
private fun leg(
    seq: Int, key: String, from: String, to: String,
    a: P, b: P, bulge: Double,
    distM: Int, durS: Int, express: Boolean, reason: String,
): String {
    // Every argument is interpolated raw into the JSON, so from, to, key and reason must not
    // contain quotes.
    val poly = arc(a, b, bulge)
    val road = if (express) "express" else "national"
    // These are the same two road strings that flipLeg writes, so a toggled leg looks like a
    // freshly built one.
    return """{"seq":$seq,"engine":"moto","road":"$road","restricted":false,"from":"$from","to":"$to","distM":$distM,"durS":$durS,
   "reason":"$reason","polyline":"$poly","canToggle":true,"key":"$key","navEngine":"moto",
   "motoRule":"moto","capsule":{"text":"按摩托走","tone":"ok"},"reasonTone":"sub"}"""
}

/** 组一套 NavSegmentPlan JSON(带 id/label 即成备选;为 null 时省略该字段). */
private fun plan(
    id: Int?, label: String?, legs: List<String>, totalDistM: Int, totalDurS: Int, corridor: String = "[]",
): String {
    // The trailing comma is part of each optional fragment. When id or label is null, the next
    // key, corridor, still follows valid JSON.
    val idf = if (id != null) "\"id\":$id," else ""
    val lf = if (label != null) "\"label\":\"$label\"," else ""
    // corridor is spliced in as raw JSON array text. The string ends with a closing brace, which
    // withCandidates strips.
    return """{$idf$lf"corridor":$corridor,
 "vehicle":"moto","routeRoad":"national","totalDistM":$totalDistM,"totalDurS":$totalDurS,
 "texts":{"header":"每段按摩托路线规划,例外的段会标出原因。到了换段点会自动切到下一段,你不用做任何操作。","disclaimer":"限摩城区等规定可能调整,以现场标志为准。选择走高速的路段,违规风险由骑手自行承担。"},
 "via":[],"switches":[],"legs":[${legs.joinToString(",\n  ")}]}"""
}

// 伊川 → 荥阳(地面)→ 开封(高速),推荐.
private fun cand0(): String = plan(
    id = 0, label = "推荐",
    legs = listOf(
        leg(0, "s:0", "伊川县", "荥阳市", YICHUAN, XINGYANG, -0.10, 98400, 6300, false, ROAD_OK),
        leg(1, "s:1", "荥阳市", "开封市", XINGYANG, KAIFENG, -0.12, 69900, 3300, true, ROAD_FAST),
    ),
    totalDistM = 168300, totalDurS = 9600,
)
// 伊川 → 开封(地面,单段),距离短.
private fun cand1(): String = plan(
    id = 1, label = "距离短",
    legs = listOf(leg(0, "s:0", "伊川县", "开封市", YICHUAN, KAIFENG, 0.02, 152400, 9480, false, ROAD_OK)),
    totalDistM = 152400, totalDurS = 9480,
    corridor = "[{\"lat\":34.52,\"lon\":112.86},{\"lat\":34.66,\"lon\":113.34},{\"lat\":34.74,\"lon\":113.84}]",
)
// 伊川 → 登封 → 新郑 → 开封(末段高速).
private fun cand2(): String = plan(
    id = 2, label = "备选",
    legs = listOf(
        leg(0, "s:0", "伊川县", "登封市", YICHUAN, DENGFENG, 0.10, 62900, 4080, false, ROAD_OK),
        leg(1, "s:1", "登封市", "新郑市", DENGFENG, XINZHENG, 0.12, 71600, 4500, false, ROAD_OK),
        leg(2, "s:2", "新郑市", "开封市", XINZHENG, KAIFENG, 0.14, 111400, 2940, true, ROAD_FAST),
    ),
    totalDistM = 245900, totalDurS = 11520,
    corridor = "[{\"lat\":34.40,\"lon\":112.74},{\"lat\":34.35,\"lon\":113.38},{\"lat\":34.52,\"lon\":113.92}]",
)

// 单段推荐:伊川 → 开封(地面).
private fun cand0Single(): String = plan(
    id = 0, label = "推荐",
    legs = listOf(leg(0, "s:0", "伊川县", "开封市", YICHUAN, KAIFENG, -0.06, 158700, 8700, false, ROAD_OK)),
    totalDistM = 158700, totalDurS = 8700,
)
// 单段时间短:伊川 → 开封(高速).
private fun cand1Single(): String = plan(
    id = 1, label = "时间短",
    legs = listOf(leg(0, "s:0", "伊川县", "开封市", YICHUAN, KAIFENG, 0.11, 171200, 8100, true, ROAD_FAST)),
    totalDistM = 171200, totalDurS = 8100,
    corridor = "[{\"lat\":34.36,\"lon\":112.99},{\"lat\":34.55,\"lon\":113.52},{\"lat\":34.62,\"lon\":114.00}]",
)

/** 给一份计划 JSON 末尾注入 candidates 数组:去掉末尾 `}` → 加 candidates → 补 `}` 收口. */
private fun withCandidates(base: String, cands: List<String>): String {
    // Example: `{…,"legs":[…]}` becomes `{…,"legs":[…]`, and the candidates array plus a new
    // closing brace are then appended. If the base does not end with a brace, removeSuffix leaves
    // it unchanged.
    val undressed = base.trimEnd().removeSuffix("}")
    return "$undressed,\n \"candidates\":[${cands.joinToString(",\n")}]}"
}

/** 各夹具。candidates3(默认) = 推荐/距离短/备选; candidates2 = 推荐 + 时间短,各为单段;
 *  candidates1 = 仅一套; candidatesold = 不带 candidates 的单计划; candidatesbad = 中间一套数据损坏. */
fun candidatesResponseJson(name: String): String = when (name) {
    "candidates2" -> withCandidates(cand0Single(), listOf(cand0Single(), cand1Single()))
    "candidates1" -> withCandidates(cand0(), listOf(cand0()))
    "candidatesbad" -> withCandidates(
        cand0(),
        listOf(
            cand0(),
            // 坏套:legs 不是数组
            """{"id":1,"label":"距离短","corridor":[],"totalDistM":152400,"totalDurS":9480,"legs":"坏数据"}""",
            cand2(),
        ),
    )
    "candidatesold" -> cand0()       // 不带 candidates 的单计划
    else -> withCandidates(cand0(), listOf(cand0(), cand1(), cand2()))  // candidates3
}

/** 候补池端到端夹具:由 CandWalkServer 充当后端,登记一条搜索历史并切到测试账号后进入地图页;
 *  切换账号失败时只显示提示. */
@Composable
fun CandidatesWalkHarness() {
    // With no key, this setup runs once while the composable stays in composition. started holds
    // stageFixture's Boolean, because also returns its receiver unchanged.
    val started = remember {
        // 装上桩服务并准备测试数据;失败时撤桩,成功时清空通行缓存
        CandWalkServer.reset()
        // The stub is armed before the hold server is set, so requests reach
        // CandWalkServer.handle.
        DebugNetStub.arm()
        DebugNetStub.setHoldServer(CandWalkServer::handle)
        SearchHistory.record(SearchHistory.Entry("万岁山武侠城", 34.7976, 114.3764))
        // On failure the stub is disarmed immediately. On success the MotoGateStore cache is
        // purged before the map opens.
        ProfileStore.stageFixture("phone", null, accountId = "fixture-candwalk").also { ok ->
            if (!ok) DebugNetStub.disarm() else MotoGateStore.purgeAll()
        }
    }
    // 离页即撤桩.
    DisposableEffect(Unit) { onDispose { DebugNetStub.disarm() } }
    // The dispose effect above is registered before this early return, so the stub is disarmed on
    // exit even after a failed start.
    if (!started) return Text("夹具未运行:先退出真账号再跑", modifier = Modifier.fillMaxSize(), color = AppColors.dangerDeep)
    Box(Modifier.fillMaxSize()) { MapScreen() }
}
