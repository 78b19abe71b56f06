/*
 * Renders two on-device check screens for the map's start-point row. StartRowHarness turns a fixed
 * list of StartFixState cases into cards, each with a start slot over a plain destination slot,
 * and the last card shows an empty search input. StartFixProbeHarness waits for one GPS fix, then
 * runs reverse geocoding twice, first with the shared REGEO_NEW_VERSION flag false and then true,
 * and lists which fields came back. Beside that it shows PlaceFormatter self-checks worked out
 * once. gnssFixOrNull turns the Baidu location callback into a suspend call with a time limit.
 */
package cn.galnevia.app.ui.map

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.ChinaBBox
import cn.galnevia.app.data.PlaceFormatter
import cn.galnevia.app.data.REGEO_NEW_VERSION
import cn.galnevia.app.data.RegeoOutcome
import cn.galnevia.app.data.RegeoPlace
import cn.galnevia.app.data.regeoOutcome
import cn.galnevia.app.ui.theme.AppColors

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/** 审美取证：起点栏各态 + 激活起点槽。 */
@Composable
fun StartRowHarness() {
    // Each case is label, optional manual text and row model. Only the first case passes manual
    // text, a long POI name, to test truncation while the state underneath is still Locating.
    val cases = listOf(
        Triple("manual · 长 POI 名", "浙江大学紫金港校区西溪湿地国家公园三期东门停车场",
            startRowModel(StartFixState.Locating)),
        Triple("locating", null, startRowModel(StartFixState.Locating)),
        Triple("located · 地名在路上", null,
            startRowModel(StartFixState.Located(null))),
        Triple("located · 长地名", null,
            startRowModel(StartFixState.Located(LONG_PLACE))),
        Triple("abroad", null, startRowModel(StartFixState.Abroad)),
        Triple("reduced", null, startRowModel(StartFixState.Reduced)),
        Triple("noPermissionAsked", null, startRowModel(StartFixState.NoPermissionAsked)),
        Triple("denied", null, startRowModel(StartFixState.Denied(StartFixAction.SETTINGS_APP))),
        Triple("stalled", null, startRowModel(StartFixState.Stalled)),
        Triple("激活起点槽 · 框为空",
            null, startRowModel(StartFixState.Located("文三路 · 翠苑四区"))),
    )
    Column(
        Modifier.fillMaxSize().background(AppColors.card)
            .verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The triple is destructured in place, so manual stays null for every card after the
        // first.
        cases.forEachIndexed { i, (label, manual, model) ->
            Text("${i + 1}. $label", color = AppColors.sub, fontSize = 10.sp)
            // Only the final card counts as last, so it alone gets isLast = true and a RowInput,
            // which shows the active start slot with an empty box.
            val isLast = i == cases.lastIndex
            Surface(shape = RoundedCornerShape(14.dp), color = AppColors.bg) {
                Column(Modifier.padding(horizontal = 12.dp, vertical = 2.dp)) {
                    // The three empty lambdas fill the row's callbacks, so taps do nothing here.
                    StartSlotRow(manual, model, isLast, {}, {}, {},
                        input = if (isLast) emptyRowInput("搜起点(留空 = 我的位置)") else null)
                    HorizontalDivider(color = AppColors.line)
                    // 下方终点槽：绿点 + "去哪儿"提示
                    SlotRow(AppColors.pointEnd, "去哪儿", true, strong = false,
                        highlighted = false, onClick = {}, onClose = null,
                        dotSize = ENDPOINT_DOT)
                }
            }
        }
        Spacer(Modifier.size(24.dp))
    }
}

/**
 * StartRowModel.of returns a nullable model, and the !! makes the harness throw at once if a
 * listed state yields none.
 */
private fun startRowModel(state: StartFixState): StartRowModel = StartRowModel.of(state)!!

/** harness 用空输入态，回调均无操作。 */
@Composable
private fun emptyRowInput(hint: String): RowInput = RowInput(
    value = "",
    onValueChange = {},
    placeholder = hint,
    focus = remember { FocusRequester() },
    keyboardActions = KeyboardActions.Default,
    focusOnShow = false,
)

// ---- 取证探针 ----

/**
 * 起点栏取证探针：取一次 GPS 定位，分别以新/老 regeo 版本查询并列出字段是否齐全；
 * 另列出门牌号护栏的自检结果。
 */
@Composable
fun StartFixProbeHarness() {
    val ctx = LocalContext.current
    val lines = remember { mutableStateOf<List<String>>(listOf("定位中…")) }
    // Worked out once per composition. Each pair formats a probe place at the FINE tier and
    // compares it with the expected text. For example, a house name ending in 3号楼 must collapse to
    // the road alone, and an empty road with no house must fall back to "西湖区 · 文新街道". The map
    // turns each result into a PASS or FAIL line.
    val calib = remember {
        listOf(
            "路名 · 小区" to (PlaceFormatter.format(probePlace("文三路", "翠苑四区"), PlaceFormatter.Tier.FINE) == "文三路 · 翠苑四区"),
            "3号楼" to (PlaceFormatter.format(probePlace("文三路", "XX小区3号楼"), PlaceFormatter.Tier.FINE) == "文三路"),
            "三号楼" to (PlaceFormatter.format(probePlace("文三路", "XX苑三号楼"), PlaceFormatter.Tier.FINE) == "文三路"),
            "全角３号楼" to (PlaceFormatter.format(probePlace("文三路", "翠苑３号楼"), PlaceFormatter.Tier.FINE) == "文三路"),
            "百楼村路" to (PlaceFormatter.format(probePlace("百楼村路", null), PlaceFormatter.Tier.FINE) == "百楼村路"),
            "都空落粗档" to (PlaceFormatter.format(probePlace("", null), PlaceFormatter.Tier.FINE) == "西湖区 · 文新街道"),
        ).map { (name, pass) -> "${if (pass) "PASS" else "FAIL"} $name" }
    }
    // Keyed on Unit, so the probe runs once when the screen enters composition and is cancelled
    // when it leaves.
    LaunchedEffect(Unit) {
        // Waits up to 25 000 ms. On a null result the screen shows the failure line and returns
        // early, so no regeo query is made.
        val fix = gnssFixOrNull(ctx, 25_000L) ?: run {
            lines.value = listOf("没拿到定位"); return@LaunchedEffect
        }
        val rows = mutableListOf(
            "定位在国内框内:${if (ChinaBBox.contains(fix.lat, fix.lon)) "是" else "否"}",
        )
        try {
        for (newVersion in listOf(false, true)) {
            // The flag is shared state set before each query, so the unset version is always
            // queried first and the new version second.
            REGEO_NEW_VERSION = newVersion
            when (val out = regeoOutcome(fix.lat, fix.lon)) {
                is RegeoOutcome.Ok -> {
                    // Only whether each field is blank or null is shown, not its value.
                    val p = out.place
                    rows += "newVersion=${if (newVersion) 1 else "不设"}: " +
                        "street=${if (p.street.isBlank()) "N" else "Y"} " +
                        "town=${if (p.town.isBlank()) "N" else "Y"} " +
                        "内=${if (p.insideRegion != null) "Y" else "N"}"
                }
                is RegeoOutcome.Fail -> rows += "newVersion=${if (newVersion) 1 else "不设"}: fail=${out.kind}"
            }
        }
        } finally {
            // This restores the flag so later regeo calls elsewhere use the unset version. It runs
            // even when the loop is cancelled.
            REGEO_NEW_VERSION = false // 探针结束后复位
        }
        // The whole list is replaced in one assignment, so the screen goes straight from "定位中…" to
        // the final rows.
        lines.value = rows +
            "(regions 条数与 directionDesc 取值见 logcat:startfix regeo fields)"
    }
    Column(Modifier.fillMaxSize().background(AppColors.bg).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("起点栏 §4.0 取证", color = AppColors.ink,
            fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        lines.value.forEach {
            Text(it, color = AppColors.ink, fontSize = 13.sp)
        }
        Text("门牌号护栏(安卓 ICU 正则)", color = AppColors.ink,
            fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        calib.forEach {
            // Colour is chosen by the PASS prefix. Any other line, which means FAIL, is drawn in
            // the danger colour.
            Text(it, color = if (it.startsWith("PASS")) AppColors.brand else AppColors.danger,
                fontSize = 13.sp)
        }
    }
}

/** 长地名，用于压测起点槽的显示。 */
private const val LONG_PLACE = "浙江大学紫金港校区 · 西溪湿地国家公园三期"

/** 护栏自检用的地址：区、街道固定，路名与小区名可变。 */
private fun probePlace(road: String, house: String?): RegeoPlace = RegeoPlace(
    district = "西湖区", town = "文新街道", street = road, insideRegion = house,
)

/** 等一次 GPS 定位（locType 61），超时返回 null。 */
private suspend fun gnssFixOrNull(ctx: Context, timeoutMs: Long): AiPlanPt? =
    withTimeoutOrNull(timeoutMs) {
    // On timeout, withTimeoutOrNull cancels this coroutine, which runs the cancellation handler
    // below and yields null.
    suspendCancellableCoroutine { cont ->
        val c = LocationClient(ctx.applicationContext)
        val l = object : BDAbstractLocationListener() {
            override fun onReceiveLocation(loc: BDLocation?) {
                // Non-GPS fixes are ignored. The client keeps reporting every 1 000 ms until a GPS
                // fix arrives or the timeout fires.
                if (loc != null && loc.locType == BDLocation.TypeGpsLocation) {
                    // The listener is removed and the client stopped before resuming, so no later
                    // scan can reach the continuation.
                    c.unRegisterLocationListener(this); c.stop()
                    // The isActive check skips resuming if cancellation has already won the race.
                    if (cont.isActive) cont.resume(AiPlanPt(loc.latitude, loc.longitude, "probe")) {}
                }
            }
        }
        c.registerLocationListener(l)
        // Address lookup is turned off because only coordinates are needed. bd09ll asks for
        // Baidu-system latitude and longitude.
        c.setLocOption(LocationClientOption().apply {
            coorType = "bd09ll"; setScanSpan(1_000)
            setOpenGps(true); setIsNeedAddress(false); setIgnoreKillProcess(true)
        })
        // runCatching keeps a failing teardown call from throwing out of the cancellation path.
        cont.invokeOnCancellation { runCatching { c.unRegisterLocationListener(l); c.stop() } }
        // The client starts only after the listener, options and cancellation handler are in
        // place, so no early fix is missed.
        c.start()
    }
}
