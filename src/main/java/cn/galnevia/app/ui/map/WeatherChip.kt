/*
 * Shows the current weather as a capsule over the map and keeps the home screen's weather value
 * current. WeatherChip takes no space when the temperature is missing or out of range, speaks as a
 * single combined label, and draws inside MapOverlayFixedType so its text ignores the system font
 * scale. rememberHomeWeather ticks once a minute while visible and in the foreground, withdraws a
 * stale shown value, asks WeatherPolicy whether a fetch is due, and launches refresh. refresh
 * writes its results into the shared HomeWeatherStore and clears the store's inFlight flag. A
 * debug intent extra can replace all of this with a fixed sample, and WeatherChipHarness lays out
 * every bucket for visual checks.
 */
package cn.galnevia.app.ui.map

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.galnevia.app.BuildConfig
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.NetworkState
import cn.galnevia.app.data.WeatherNow
import cn.galnevia.app.ui.common.findActivity
import cn.galnevia.app.ui.theme.AppColors
import com.baidu.mapapi.model.LatLng
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

// 胶囊高度与首页网格首行一致。
private val CHIP_H = HomeGrid.ROW0_H

/**
 * The early return happens before anything is emitted, so a null temperature leaves no empty
 * surface behind. clearAndSetSemantics drops the children's own semantics, so screen readers hear
 * one node instead of the glyph and the number separately.
 */
@Composable
fun WeatherChip(wx: WeatherNow, modifier: Modifier = Modifier) {
    // 温度为 null → 不占位
    val temp = wx.tempRounded() ?: return
    // 屏读语义:整块合成一条描述。
    val label = weatherA11yLabel(wx.text, temp)
    MapOverlayFixedType {
        MapChipSurface(
            modifier = modifier.clearAndSetSemantics { contentDescription = label },
        ) {
            // The temperature is passed already rounded, so the visible number and the spoken
            // label always agree.
            WeatherChipContent(wx = wx, temp = temp)
        }
    }
}

/**
 * 地图浮层固定字号:把 fontScale 钳到 1.0f,像素密度不变。
 */
@Composable
fun MapOverlayFixedType(content: @Composable () -> Unit) {
    // Only fontScale is overridden and the pixel density is kept, so dp sizes stay put while sp
    // text renders as at scale 1. For example, density 2.75 with fontScale 1.3 reaches the
    // children as Density(2.75, 1.0).
    val base = LocalDensity.current
    // At scale 1 the provider would change nothing, so the content is composed directly.
    if (base.fontScale == 1f) {
        content()
        return
    }
    CompositionLocalProvider(LocalDensity provides Density(base.density, fontScale = 1f)) {
        content()
    }
}

// 温度缺失/非有限或超出 -90..70 → null(调用方据此不占位)。
internal fun WeatherNow.tempRounded(): Int? {
    // The property is copied to a local so the null check smart-casts and every test applies to
    // the same value.
    val t = tempC
    // NaN and infinities fail isFinite, and the bounds are inclusive. So 70.0 becomes 70, while
    // 70.4 yields null.
    if (t == null || !t.isFinite() || t !in -90.0..70.0) return null
    // roundToInt rounds halves upward: 18.4 gives 18, and -2.5 gives -2.
    return t.roundToInt()
}

// 纯函数:只含天气文字 + 度数(+"数据来自百度"),负温读作"零下"。
internal fun weatherA11yLabel(text: String, tempC: Int): String {
    val t = text.trim()
    // The sign is dropped from the number and spoken as 零下 instead. For example, text " 晴 " with
    // -3 gives "当前天气 晴 零下 3 度,数据来自百度".
    val deg = abs(tempC).toString()
    val signed = if (tempC < 0) "零下 ${deg} 度" else "${deg} 度"
    // Blank text leaves out the weather word and keeps only the degrees and the source.
    return if (t.isEmpty()) "当前天气 $signed,数据来自百度" else "当前天气 $t $signed,数据来自百度"
}

/**
 * 首页天气。可见且在前台时每分钟复查一次,按 [WeatherPolicy] 判断显示值是否过期、
 * 是否到期重拉;结果进程级缓存在 HomeWeatherStore。
 */
@Composable
fun rememberHomeWeather(loc: LatLng?, visible: Boolean): WeatherNow? {
    val ctx = LocalContext.current
    // 仅 DEBUG 构建的调试入口:arg 为 "<bucket>,<tempC>,<day|night>" 或 "none"(无胶囊)。
    val override = remember {
        // The extra is read once and remembered, so later intent changes do not switch modes
        // mid-composition.
        if (BuildConfig.DEBUG) ctx.findActivity()?.intent?.getStringExtra("debugWeather") else null
    }
    // Because override is remembered, this branch is taken the same way on every recomposition,
    // which keeps the sequence of remember and effect calls below stable.
    if (override != null) return remember { debugWeather(override) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    var foreground by remember {
        // Seeded from the current lifecycle state, so the first composition is correct before any
        // event arrives.
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
    }
    // Keyed on the lifecycle, so a new owner gets a fresh observer and the old one is removed in
    // onDispose.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, e ->
            when (e) {
                Lifecycle.Event.ON_START -> foreground = true
                Lifecycle.Event.ON_STOP -> foreground = false
                else -> {}
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    val scope = rememberCoroutineScope()
    var tick by remember { mutableIntStateOf(0) }
    // 可见且在前台时每分钟 tick 一次,驱动下面的复查。
    LaunchedEffect(visible, foreground) {
        // Changing a key cancels this loop. The first tick comes a full minute after becoming
        // visible, while the check below already runs on entry.
        while (visible && foreground) {
            delay(60_000L)
            // tick is a key of the next effect, so each increment restarts the check.
            tick++
        }
    }
    // Including NetworkState.connected as a key re-runs the check whenever the value read here
    // changes.
    LaunchedEffect(visible, foreground, loc, tick, NetworkState.connected) {
        if (!visible || !foreground) return@LaunchedEffect
        val at = loc ?: return@LaunchedEffect
        val store = HomeWeatherStore
        val now = SystemClock.elapsedRealtime()
        // 显示值按时间/位置已过期则撤下。
        if (store.now != null && WeatherPolicy.stale(now, store.shownAtMs, store.shownLat,
                store.shownLon, at.latitude, at.longitude)
        ) {
            // Clearing the shown value makes this function return null, which hides the chip until
            // a later refresh succeeds.
            store.now = null
        }
        // Stops a restarted effect from issuing a second request while one is still running.
        if (store.inFlight) return@LaunchedEffect
        if (!WeatherPolicy.due(now, store.failedAtMs, NetworkState.connected, store.okAtMs,
                store.okLat, store.okLon, at.latitude, at.longitude)
        ) return@LaunchedEffect
        // Set before launching so any rerun in between sees the request as taken; refresh's
        // finally block clears it.
        store.inFlight = true
        // Launched in the remembered scope rather than the effect's own scope, so a tick or key
        // change does not cancel the request. It is cancelled only when this composable leaves
        // composition.
        scope.launch { store.refresh(at) }
    }
    return HomeWeatherStore.now
}

/**
 * 拉一次当前天气（坐标按 [WeatherPolicy.coarse] 粗化）：成功就换上新值，记下展示 / 成功的时刻与位置；
 * 失败只记失败时刻。结束时清掉 inFlight。
 */
internal suspend fun HomeWeatherStore.refresh(at: LatLng) {
    try {
        // Only the coarsened coordinates are sent, but the exact ones are stored for
        // WeatherPolicy's distance checks.
        val r = Api.service.weatherNow(WeatherPolicy.coarse(at.latitude), WeatherPolicy.coarse(at.longitude))
        val body = r.body()
        val t = SystemClock.elapsedRealtime()
        // A non-success status or an empty body counts as a failure, and the previously shown
        // value is kept.
        if (r.isSuccessful && body != null) {
            now = body
            shownLat = at.latitude; shownLon = at.longitude; shownAtMs = t
            okLat = at.latitude; okLon = at.longitude; okAtMs = t
            failedAtMs = null
        } else {
            failedAtMs = t
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it propagates, and the finally block still clears inFlight.
        throw e
    } catch (e: Exception) {
        // Any other exception, such as a network error, is recorded as a failure time only.
        failedAtMs = SystemClock.elapsedRealtime()
    } finally {
        inFlight = false
    }
}

private fun debugWeather(arg: String): WeatherNow? {
    if (arg == "none") return null
    // "rain,-5,night" gives bucket rain, -5.0, night. An empty segment means bucket clear, and a
    // missing or unparsable temperature falls back to 21.0.
    val seg = arg.split(',').map { it.trim() }
    val bucket = seg.getOrNull(0).orEmpty().ifEmpty { "clear" }
    val t = seg.getOrNull(1)?.toDoubleOrNull() ?: 21.0
    // Any third segment other than "night", including none at all, means daytime.
    val day = seg.getOrNull(2) != "night"
    return WeatherNow(tempC = t, text = SAMPLE_TEXT[bucket] ?: "", bucket = bucket, isDay = day)
}

// 显示样例:按桶名取的固定字串,不代表真实天气。
private val SAMPLE_TEXT = mapOf(
    "clear" to "晴", "partly-cloudy" to "多云", "overcast" to "阴", "rain" to "小雨",
    "thunder" to "雷阵雨", "snow" to "小雪", "sleet" to "雨夹雪", "fog" to "雾",
    "haze" to "霾", "dust" to "浮尘", "tornado" to "龙卷风", "unknown" to "",
)

/** 自检页:逐桶展示白天与夜间两种胶囊,外加无温度与右下角圆键列的摆放。 */
@Composable
internal fun WeatherChipHarness() {
    Column(Modifier.fillMaxSize().background(AppColors.bg).verticalScroll(rememberScrollState())
        .padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("天气胶囊 · 12 桶 × 昼夜(真组件)",
            color = AppColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text("左 = 白天,右 = 夜间。只有 clear / partly-cloudy 两桶分昼夜;认不出的桶名退温度计。",
            color = AppColors.sub, fontSize = 12.sp)
        // 每桶一行,样例温度按行号取。
        for ((i, b) in WeatherGlyph.BUCKETS.withIndex()) {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(b, color = AppColors.sub, fontSize = 12.sp,
                    modifier = Modifier.width(96.dp))
                // Twelve sample temperatures indexed by row, so WeatherGlyph.BUCKETS must have no
                // more than twelve entries or this lookup throws.
                val t = listOf(
                    21.0, 18.4, -3.0, 9.0, 27.0, -12.0, 1.0, 14.0, 33.0, 6.0, 25.0, 0.0
                )[i]
                WeatherChip(WeatherNow(tempC = t, text = SAMPLE_TEXT[b] ?: "", bucket = b, isDay = true))
                WeatherChip(WeatherNow(tempC = t, text = SAMPLE_TEXT[b] ?: "", bucket = b, isDay = false))
            }
        }
        // 温度缺失:tempRounded 为 null,胶囊不占位,只剩底框。
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("没有温度", color = AppColors.sub, fontSize = 12.sp,
                modifier = Modifier.width(96.dp))
            // The tinted backdrop marks where a chip would sit; WeatherChip itself emits nothing
            // here.
            Box(Modifier.width(72.dp).height(CHIP_H)
                    .background(AppColors.line.copy(alpha = 0.35f), RoundedCornerShape(50))) {
                WeatherChip(WeatherNow(tempC = null, bucket = "clear"))
            }
        }
        Text("与圆键同列(Column End 对齐)", color = AppColors.sub, fontSize = 12.sp)
        Box(Modifier.fillMaxWidth().height(150.dp)
                .background(AppColors.line.copy(alpha = 0.35f), RoundedCornerShape(14.dp))) {
            // 模拟右下角圆键列:46dp 圆键、12dp 间距、胶囊。
            Column(Modifier.align(Alignment.BottomEnd).padding(end = 14.dp, bottom =
                8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.End) {
                Surface(Modifier.size(46.dp), shape = CircleShape, color = AppColors.card,
                    shadowElevation = 3.dp) {}
                // Gives the chip the same row height it gets on the home grid.
                Box(Modifier.height(CHIP_H)) {
                    WeatherChip(WeatherNow(tempC = 21.0, text = "多云",
                        bucket = "partly-cloudy"))
                }
            }
        }
    }
}
