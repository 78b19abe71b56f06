package cn.galnevia.app.ui.me

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationCity
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.Footprint
import cn.galnevia.app.data.FootprintRoute
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RiderStats
import cn.galnevia.app.data.RiderTagStore
import cn.galnevia.app.ui.common.ApiFailure
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.common.SectionLabel
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.common.apiFailure
import cn.galnevia.app.ui.share.FootprintShareContent
import cn.galnevia.app.ui.theme.AppColors

import kotlinx.coroutines.launch

/** 全国省级行政区简称,足迹省份芯片按此顺序排列。 */
internal val ALL_PROVINCES = listOf(
    "北京", "天津", "河北", "山西", "内蒙古", "辽宁", "吉林", "黑龙江", "上海", "江苏", "浙江", "安徽",
    "福建", "江西", "山东", "河南", "湖北", "湖南", "广东", "广西", "海南", "重庆", "四川", "贵州",
    "云南", "西藏", "陕西", "甘肃", "青海", "宁夏", "新疆", "台湾", "香港", "澳门",
)

/** 城市短名:去掉「市 / 地区 / 自治州 / 盟」后缀(去完为空时保留原名)。 */
internal fun cityShort(name: String): String {
    for (s in listOf("自治州", "地区", "市", "盟")) {
        if (name.endsWith(s) && name.length > s.length) return name.dropLast(s.length)
    }
    return name
}

/**
 * 拉取足迹。首次加载时显示进度圈;失败时记下错误(已有数据仍保留显示)。
 * 成功后记下最新的省份数,供打卡后的「点亮新省份」比较与骑手名片使用。
 */
internal suspend fun loadFootprint(
    fp: MutableState<Footprint?>,
    loading: MutableState<Boolean>,
    error: MutableState<ApiFailure?>,
    ctx: Context,
) {
    if (fp.value == null) loading.value = true
    error.value = null
    try {
        val f = Api.service.footprint()
        fp.value = f
        ctx.getSharedPreferences("galnevia", Context.MODE_PRIVATE).edit()
            .putInt("wt_last_province_count", f.provinceCount).apply()
        RiderTagStore.noteProvinces(f.provinceCount)
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = apiFailure(e, "加载足迹失败")
    } finally {
        loading.value = false
    }
}

/** 我的足迹:点亮的省市、等级与打卡记录;下拉刷新,可取消打卡、分享足迹。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FootprintScreen(onBack: () -> Unit, onOpenRouteDetail: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val fp = remember { mutableStateOf<Footprint?>(null) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<ApiFailure?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    val pendingCancel = remember { mutableStateOf<FootprintRoute?>(null) }
    val sharing = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { reloadFootprint(fp, loading, error, ctx) }
    val content = remember { FootprintPullToRefreshContent(scope, ctx, loading, error, fp, onOpenRouteDetail, pendingCancel) }

    Column(Modifier.fillMaxSize().background(AppColors.bg)) {
        ScreenHeader("我的足迹", onBack, action = {
            if (fp.value != null) IconButton(onClick = { sharing.value = true }) { Icon(Icons.Outlined.IosShare, "分享足迹", tint = AppColors.ink) }
        })
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = { scope.launch { refreshFootprint(refreshing, fp, loading, error, ctx) } },
            modifier = Modifier.fillMaxSize(),
        ) {
            with(content) { Content() }
        }
    }
    pendingCancel.value?.let { route ->
        AlertDialog(
            onDismissRequest = { pendingCancel.value = null },
            title = { Text("取消打卡?") },
            text = { Text("「${route.title}」的打卡会被撤销,足迹随之更新。") },
            confirmButton = {
                TextButton(onClick = {
                    pendingCancel.value = null
                    scope.launch { cancelCheckinAndReload(route, ctx, fp, loading, error) }
                }) { Text("取消打卡", color = AppColors.danger) }
            },
            dismissButton = { TextButton(onClick = { pendingCancel.value = null }) { Text("再想想") } },
        )
    }
    val shown = fp.value
    if (sharing.value && shown != null) {
        ModalBottomSheet(onDismissRequest = { sharing.value = false }, containerColor = AppColors.bg) {
            FootprintShareContent(shown, ProfileStore.nickname, onComplete = { sharing.value = false })
        }
    }
}

/** 足迹概览:点亮省份、城市与打卡次数。 */
@Composable
internal fun StatsCard(f: Footprint) {
    WtCard(padding = 14) {
        Row(Modifier.fillMaxWidth()) {
            StatCell(f.provinceCount.toString(), "省", "点亮省份", Modifier.weight(1f))
            StatCell(f.cityCount.toString(), "市", "点亮城市", Modifier.weight(1f))
            StatCell(f.checkinCount.toString(), "次", "打卡", Modifier.weight(1f))
        }
    }
}

/** 骑手等级与到下一级的成长值。 */
@Composable
internal fun LevelRow() {
    val next = RiderStats.nextGrowth
    WtCard(padding = 14) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Lv.${RiderStats.level}", color = AppColors.brand, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.size(8.dp))
            Text(RiderStats.levelTitle.ifEmpty { "新骑手" }, color = AppColors.ink, fontSize = 14.sp, modifier = Modifier.weight(1f))
            Text(if (next != null) "${RiderStats.growth}/$next" else "已满级", color = AppColors.sub, fontSize = 12.sp)
        }
        if (next != null && next > 0) {
            Spacer(Modifier.size(8.dp))
            LinearProgressIndicator(
                progress = { (RiderStats.growth.toFloat() / next).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
                color = AppColors.brand,
                trackColor = AppColors.line,
            )
        }
    }
}

/** 省份芯片:按简称逐个比对足迹里的省名(「内蒙古」点亮「内蒙古自治区」)。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ProvincesCard(f: Footprint) {
    val lit = ALL_PROVINCES.filter { p -> f.provinces.any { it.startsWith(p) } }.toSet()
    WtCard(padding = 14) {
        SectionLabel(Icons.Filled.Map, "点亮省份 ${lit.size}/${ALL_PROVINCES.size}")
        Spacer(Modifier.size(8.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            with(ProvinceChipsContent(lit)) { Content() }
        }
    }
}

/** 点亮的城市。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun CitiesCard(f: Footprint) {
    WtCard(padding = 14) {
        SectionLabel(Icons.Filled.LocationCity, "点亮城市 ${f.cityCount}")
        Spacer(Modifier.size(8.dp))
        if (f.cities.isEmpty()) {
            Text("还没有点亮城市", color = AppColors.sub, fontSize = 12.sp)
        } else {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                CityChips(f)
            }
        }
    }
}

/** 一条打卡:路线名、地区、里程与打卡时间,尾部「取消打卡」。 */
@Composable
internal fun FootprintRow(route: FootprintRoute, onClick: () -> Unit, onCancel: () -> Unit) {
    WtCard(padding = 0) {
        Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(route.title, color = AppColors.ink, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                val place = listOfNotNull(route.provinceName, route.regionName).distinct().joinToString(" · ")
                Text(
                    listOf(place, "%.1f km".format(route.distanceM / 1000.0), route.checkinAt.take(10)).filter { it.isNotEmpty() }.joinToString(" · "),
                    color = AppColors.sub, fontSize = 12.sp, maxLines = 1,
                )
            }
            TextButton(onClick = onCancel) { Text("取消打卡", color = AppColors.sub, fontSize = 12.sp) }
        }
    }
}
