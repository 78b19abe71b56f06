/*
 * Renders the departure options card: two switch rows, for congestion avoidance and car mode, with
 * a short hint below them. DepartureOptions keeps no switch state of its own. It shows the values
 * it is given and passes each tap back through the matching callback. departureNote chooses the
 * hint text and whether it uses the warm color, and PrefSwitchRow draws each row. DepartureHarness
 * feeds fixed sample data and local state into DestinationPanel, choosing the scenario from a kind
 * string.
 */
package cn.galnevia.app.ui.map

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp

import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.navi.NaviEngine
import cn.galnevia.app.ui.theme.AppColors

/**
 * 出发选项组件 —— 「避开拥堵 / 汽车模式」两个开关行 + 出发说明提示。
 *
 *  - 汽车模式开 → 副色提示「按汽车路线导航,不做禁摩/限行绕行,请自行遵守当地通行规定。」
 *  - 已登录且摩托引擎不可用 → 暖色提示「本次按汽车路线规划,禁摩路段未做绕行,以现场标志为准。」
 */

/** 汽车模式副色提示文案。 */
internal const val CAR_MODE_NOTE = "按汽车路线导航,不做禁摩/限行绕行,请自行遵守当地通行规定。"

/** 摩托引擎不可用(MotoEngine.UNAVAILABLE)时的暖色提示文案。 */
internal const val NOTE_NO_MOTO = "本次按汽车路线规划,禁摩路段未做绕行,以现场标志为准。"

/** 未登录时展示的逐段分段能力说明文案。 */
internal const val SEG_NEEDS_LOGIN = "登录后可按限摩/高速逐段分段;不登录本次按整条汽车路线导航,长途可能安排走高速。"

/**
 * 出发说明条纯函数 —— (文案, 是否暖色)。汽车模式优先 → [CAR_MODE_NOTE];
 * 否则未登录 → [SEG_NEEDS_LOGIN];已登录且 MotoEngine.UNAVAILABLE → 暖色 [NOTE_NO_MOTO];
 * 其余返回 null(不展示说明)。
 */
internal fun departureNote(
    carMode: Boolean,
    loggedIn: Boolean,
    motoEngine: NaviEngine.MotoEngine,
): Pair<String, Boolean>? = when {
    // The order of the branches matters. Car mode wins over everything, so carMode=true with
    // loggedIn=false still gives CAR_MODE_NOTE, not SEG_NEEDS_LOGIN.
    carMode -> CAR_MODE_NOTE to false
    !loggedIn -> SEG_NEEDS_LOGIN to false
    // This is reached only when car mode is off and the user is logged in. It is the only case
    // that returns true for the warm color, so an AVAILABLE engine in that state yields null and
    // no hint.
    motoEngine == NaviEngine.MotoEngine.UNAVAILABLE -> NOTE_NO_MOTO to true
    else -> null
}

/**
 * 出发选项卡 —— 「避开拥堵 / 汽车模式」两开关,下方按 [departureNote] 淡入/淡出说明条。
 * 开关变更通过回调交给调用方处理。
 */
@Composable
fun DepartureOptions(
    avoidCongestion: Boolean,
    onAvoidCongestionChange: (Boolean) -> Unit,
    carMode: Boolean,
    onCarModeChange: (Boolean) -> Unit,
    loggedIn: Boolean = ProfileStore.isLoggedIn(),
    engine: NaviEngine.MotoEngine = NaviEngine.motoEngine,
) {
    // The outer column stacks the rounded switch card with the animated hint beneath it, so the
    // hint sits outside the card's background.
    Column(Modifier.fillMaxWidth()) {
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = AppColors.bg,
        ) {
            Column(Modifier.fillMaxWidth()) {
                PrefSwitchRow("避开拥堵", avoidCongestion, onAvoidCongestionChange)
                HorizontalDivider(
                    Modifier.padding(horizontal = 14.dp),
                    color = AppColors.line,
                )
                PrefSwitchRow("汽车模式", carMode, onCarModeChange)
            }
        }
        // This is recomputed on every recomposition from the current arguments. Flipping car mode
        // off while logged out switches the text from CAR_MODE_NOTE to SEG_NEEDS_LOGIN, and
        // visibility does not change.
        val note = departureNote(carMode, loggedIn, engine)
        AnimatedVisibility(
            visible = note != null,
            enter = fadeIn(tween(180, easing = FastOutSlowInEasing)) +
                expandVertically(tween(180, easing = FastOutSlowInEasing)),
            exit = fadeOut(tween(180, easing = FastOutSlowInEasing)) +
                shrinkVertically(tween(180, easing = FastOutSlowInEasing)),
        ) {
            // The remembered state lives inside the AnimatedVisibility content. It is dropped once
            // the exit animation finishes and the content leaves composition, so the next entry
            // starts again from the current note.
            val last = remember { mutableStateOf(note) }
            // Writing during composition keeps the cached pair current whenever a new non-null
            // note arrives. A change between two non-null texts therefore shows up immediately.
            if (note != null) last.value = note
            val shown = last.value ?: return@AnimatedVisibility  // 退出动画期间 note 已为 null,沿用上一条文案避免空白
            Text(
                text = shown.first,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                maxLines = 2,
                color = if (shown.second) AppColors.warnDeep else AppColors.sub,
                modifier = Modifier.fillMaxWidth().padding(start = 14.dp, top = 6.dp, end = 14.dp),
            )
        }
    }
}

/** 出发选项单行开关:左侧标签(ink 15sp)+ 右侧 Material3 Switch(开=品牌色/关=线色)。整行可点。 */
@Composable
private fun PrefSwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // toggleable comes before padding in the chain, so the whole row, padding included, responds
    // to taps. With heightIn, the tap target is at least 52dp tall.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .toggleable(
                value = checked,
                role = Role.Switch,
                onValueChange = onCheckedChange,
            )
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            fontSize = 15.sp,
            color = AppColors.ink,
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.size(10.dp))
        // Both thumb colors are the card color, so only the track color shows the on or off state.
        Switch(
            checked = checked,
            // 点击由整行 toggleable 处理,Switch 本身只负责显示
            onCheckedChange = null,
            colors = SwitchDefaults.colors(
                checkedThumbColor = AppColors.card,
                checkedTrackColor = AppColors.brand,
                uncheckedThumbColor = AppColors.card,
                uncheckedTrackColor = AppColors.line,
                uncheckedBorderColor = AppColors.line,
            ),
        )
    }
}

/**
 * 出发面板演示挂件 —— 按 [kind] 装配固定的行程草稿、起点定位状态与出发选项状态,
 * 渲染 DestinationPanel。
 */
@Composable
internal fun DepartureHarness(kind: String) {
    // This is remembered without keys, so the draft is built only once per harness instance. Later
    // changes to kind keep the first draft, while fix and model below are rebuilt on each
    // recomposition.
    val ok = remember {
        TripDraft(
            vias = if (kind == "long") {
                listOf(AiPlanPt(30.29, 120.1, "西溪湿地"), AiPlanPt(30.25, 120.15, "雷峰塔"))
            } else {
                emptyList()
            },
            end = AiPlanPt(30.272, 120.155, if (kind == "long") "浙江大学紫金港校区西区东门停车场" else "老牛王"),
        )
    }
    // Any kind not listed, including "car", "nomoto" and "out", falls through to a located start.
    val fix = when (kind) {
        "wait" -> StartFixState.Locating
        "reject", "long" -> StartFixState.Denied(StartFixAction.SETTINGS_APP)
        "stalled" -> StartFixState.Stalled
        "abroad" -> StartFixState.Abroad
        else -> StartFixState.Located("文三路 · 翠苑四区")
    }
    // alerted is applied only for the four kinds that are not plain located or locating states.
    // abroadFix is true only for "abroad".
    val model = StartRowModel.of(fix)!!.let {
        when (kind) {
            "reject", "long", "stalled", "abroad" -> it.alerted(fix, abroadFix = kind == "abroad")
            else -> it
        }
    }
    // The local state lets the harness switches actually toggle. Car mode starts on only when kind
    // is "car".
    var avoid by remember { mutableStateOf(true) }
    var car by remember { mutableStateOf(kind == "car") }
    Box(Modifier.fillMaxSize().background(AppColors.card)) {
        // Here loggedIn is false only for "out", and the engine is UNAVAILABLE only for "nomoto".
        // For example, "nomoto" gives carMode=false, loggedIn=true and UNAVAILABLE, which leads to
        // the warm NOTE_NO_MOTO hint.
        DestinationPanel(
            draft = ok,
            onToggleExpand = {},
            onPick = { _, _, _ -> },
            startModel = model,
            onStartAction = {},
            avoidCongestion = avoid,
            onAvoidCongestionChange = { avoid = it },
            carMode = car,
            onCarModeChange = { car = it },
            startCaptioning = kind == "wait",
            loggedIn = kind != "out",
            engine = if (kind == "nomoto") NaviEngine.MotoEngine.UNAVAILABLE else NaviEngine.MotoEngine.AVAILABLE,
            originVeto = null,
        )
    }
}
