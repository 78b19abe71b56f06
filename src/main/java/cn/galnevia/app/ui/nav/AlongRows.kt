/*
 * Renders the along-route section of a navigation screen: a card of weather, fuel and charging
 * rows, a bottom sheet with the details behind one row, a destination-restriction card with pick
 * and undo buttons, and a grid of membership benefit cards. AlongRowsCard keeps the current phase,
 * the route last fetched for and the open detail kind in remembered state. A LaunchedEffect fills
 * the phase through AlongClient, and AlongRowsLogic turns that phase into row models. Each row's
 * content decides what a click does: summary rows set the open kind, which shows AlongDetailSheet
 * only while the phase is Loaded, and locked rows call onOpenMember. The remaining composables are
 * small building blocks for the sheet, the restriction card and the grid.
 */
package cn.galnevia.app.ui.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.CheckCircle as OutlinedCheckCircle
import androidx.compose.material.icons.outlined.DownloadForOffline
import androidx.compose.material.icons.outlined.EvStation
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.LocalGasStation
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.Traffic
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.AlongClient
import cn.galnevia.app.data.AlongFuel
import cn.galnevia.app.data.AlongPhase
import cn.galnevia.app.data.AlongRequest
import cn.galnevia.app.data.AlongResp
import cn.galnevia.app.data.AlongRowModel
import cn.galnevia.app.data.AlongRowsLogic
import cn.galnevia.app.data.AlongWeather
import cn.galnevia.app.data.DestCardModel
import cn.galnevia.app.data.DestRestriction
import cn.galnevia.app.data.MemberBenefitCard
import cn.galnevia.app.data.MembershipStore
import cn.galnevia.app.data.RemoteConfig
import cn.galnevia.app.navi.SupplyCapsule
import cn.galnevia.app.navi.SupplyCapsulePrefs
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.theme.AppColors

/**
 * 沿途（天气 / 补给 / 充电）行卡片、详情半屏、目的地限制卡与会员权益网格。
 */

/* ---------- 卡片 ---------- */

@Composable
fun AlongRowsCard(
    raws: List<AlongRequest.Raw>,
    onOpenMember: () -> Unit,
    phase: AlongPhase? = null,
) {
    // Starts at Loading, so the first composition passes Loading to AlongRowsLogic.rows before the
    // effect has had a chance to run.
    val phaseState = remember { mutableStateOf<AlongPhase>(AlongPhase.Loading) }
    // Holds the raws that the last fetch was started for. It starts as null, and raws is a
    // non-null list, so the first run of the effect always counts as a route change.
    val routeState = remember { mutableStateOf<List<AlongRequest.Raw>?>(null) }
    // Holds the kind whose detail sheet is open; null means that no sheet is shown.
    val openState = remember { mutableStateOf<AlongRowModel.Kind?>(null) }
    // Both values are read on every composition and used as effect keys. When a recomposition sees
    // a different value, Compose cancels the running effect and starts it again.
    val paid = MembershipStore.isPaid
    val wantsCharge = AlongRowsLogic.wantsCharge()
    // Whenever any key changes, Compose cancels the running coroutine and launches a new one. A
    // caller-supplied phase short-circuits the fetch entirely.
    LaunchedEffect(raws, paid, phase, wantsCharge) {
        if (phase != null) {
            phaseState.value = phase  // 给定 phase 时不发请求
            return@LaunchedEffect
        }
        // 路线变了才回到加载态，并关掉已打开的详情
        if (routeState.value != raws) {
            // The reset happens only when the route differs. If only paid or wantsCharge changes,
            // the old phase stays on screen and any open sheet stays open while the new fetch
            // runs.
            phaseState.value = AlongPhase.Loading
            routeState.value = raws
            // Without this, a sheet opened for the old route would hide during Loading and then
            // pop up again once the new route's response arrives, because openState would still
            // hold its kind.
            openState.value = null
        }
        // The fetch result replaces the phase whatever it is, including the previous route's
        // Loaded value when the route has not changed.
        phaseState.value = AlongClient.fetch(raws, wantsCharge)
    }
    // The second argument is true when the caller supplies a phase or when
    // RemoteConfig.alongBenefits is non-empty.
    val rows = AlongRowsLogic.rows(
        phaseState.value, phase != null || RemoteConfig.alongBenefits.isNotEmpty(), wantsCharge,
    )
    // 没有行时不画空卡
    if (rows.isEmpty()) return

    WtCard(radius = 0, content = {
        Column(Modifier.fillMaxWidth()) {
            rows.forEachIndexed { i, row ->
                if (i > 0)
                    // The 46dp inset equals the row's 12dp start padding plus the 24dp icon plus
                    // the 10dp spacing, so dividers begin under the text column rather than under
                    // the icon.
                    HorizontalDivider(Modifier.padding(start = 46.dp), color = AppColors.line)
                // Summary 打开详情，Locked 去会员页，其余不可点
                val onRowClick: (() -> Unit)? = when (row.content) {
                    is AlongRowModel.Content.Summary -> ({ openState.value = row.kind })
                    AlongRowModel.Content.Locked -> onOpenMember
                    AlongRowModel.Content.Loading, is AlongRowModel.Content.Note -> null
                }
                AlongRow(row, onRowClick)
                // 需要时在该行下方插入补给胶囊开关
                if (AlongRowsLogic.showsCapsuleSwitch(row)) {
                    HorizontalDivider(Modifier.padding(start = 46.dp), color = AppColors.line)
                    // The flag tells the switch whether it sits under the charging row or the fuel
                    // row, and that choice selects its title.
                    CapsuleSwitchLine(row.kind == AlongRowModel.Kind.CHARGE)
                }
            }
        }
    })
    // The sheet is composed only when a kind is open and the phase is Loaded with a response. A
    // route change that resets to Loading removes it, and dismissing the sheet clears openState.
    openState.value?.let { kind ->
        (phaseState.value as? AlongPhase.Loaded)?.resp?.let { resp ->
            AlongDetailSheet(kind, resp) { openState.value = null }
        }
    }
}

/** 单行：左侧类别图标 + (标题 + 内容) + 右侧 ▶ / 文案 / 锁；最小行高 56dp。 */
@Composable
private fun AlongRow(row: AlongRowModel, onClick: (() -> Unit)?) {
    // Only Summary content can carry a warning. Note, Loading and Locked rows always use the brand
    // tint for the icon.
    val alert = (row.content as? AlongRowModel.Content.Summary)?.warn ?: false
    // 仅有点击回调时整行可点
    val rowClick = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    // clickable comes before heightIn and padding, so the touch area and ripple cover the full
    // 56dp-minimum row, padding included.
    Row(
        Modifier.fillMaxWidth().then(rowClick).heightIn(min = 56.dp).padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The content description is null, so accessibility services read the title text instead
        // of the icon.
        Icon(
            when (row.kind) {
                AlongRowModel.Kind.WEATHER -> Icons.Outlined.Cloud
                AlongRowModel.Kind.FUEL -> Icons.Outlined.LocalGasStation
                AlongRowModel.Kind.CHARGE -> Icons.Outlined.EvStation
            }, null, Modifier.size(24.dp), tint = if (alert) AppColors.warnDeep else AppColors.brand,
        )
        // This is the same title that AlongDetailSheet uses for its header, so a row and its sheet
        // stay labelled alike.
        val t = AlongRowsLogic.title(row.kind)
        when (val c = row.content) {
            is AlongRowModel.Content.Summary -> {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(t, fontSize = 12.sp, color = AppColors.sub)
                    // Only the summary text turns warnDeep on a warning; the title above it always
                    // stays in the sub colour.
                    Text(c.text, fontSize = 13.sp,
                        color = if (c.warn) AppColors.warnDeep else AppColors.ink, maxLines = 2)
                }
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(18.dp), tint = AppColors.sub)
            }
            is AlongRowModel.Content.Note -> {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(t, fontSize = 12.sp, color = AppColors.sub)
                    Text(c.text, fontSize = 13.sp, color = AppColors.ink, maxLines = 2)
                }
            }
            // 加载占位：标题 + 灰条
            AlongRowModel.Content.Loading -> {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text(t, fontSize = 12.sp, color = AppColors.sub)
                    // The bar is a fixed 150dp by 12dp whatever text later arrives, so the row
                    // keeps a stable height while loading.
                    Box(Modifier.width(150.dp).height(12.dp).clip(RoundedCornerShape(3.dp)).background(AppColors.line))
                }
            }
            // A locked row shows no arrow. Its click target comes from the caller through
            // onOpenMember.
            AlongRowModel.Content.Locked -> {
                Text(t, fontSize = 12.sp, color = AppColors.sub, modifier = Modifier.weight(1f))
                Text("会员可看", fontSize = 13.sp, color = AppColors.sub)
                Icon(Icons.Filled.Lock, null, Modifier.size(12.dp), tint = AppColors.sub)
            }
        }
    }
}

/** 补给胶囊开关行：左缩进 46dp 与分隔线对齐，开关状态存于 SupplyCapsulePrefs。 */
@Composable
private fun CapsuleSwitchLine(isCharge: Boolean) {
    // Both the row click and the Switch write SupplyCapsulePrefs.on. The row flips the value read
    // at this composition, while the Switch writes the value it reports.
    val on = SupplyCapsulePrefs.on
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { SupplyCapsulePrefs.on = !on }
            .padding(start = 46.dp, end = 12.dp, top = 2.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(SupplyCapsule.switchTitle(isCharge), Modifier.weight(1f), fontSize = 13.sp, color = AppColors.ink)
        // Only the checked track colour is overridden; every other switch colour keeps the
        // SwitchDefaults value.
        Switch(checked = on, onCheckedChange = { SupplyCapsulePrefs.on = it }, colors = SwitchDefaults.colors(checkedTrackColor = AppColors.brand))
    }
}

/* ---------- 详情半屏 ---------- */

/** 点 Summary 行打开的半屏：标题 + 详情列表。 */
@Composable
fun AlongDetailSheet(kind: AlongRowModel.Kind, resp: AlongResp, onDismiss: () -> Unit) {
    // With skipPartiallyExpanded set to false, the sheet may rest at a partial height before being
    // dragged to full height.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false),
        containerColor = AppColors.card,
    ) {
        // The column takes 85% of the height available inside the sheet.
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.85f)) {
            Text(AlongRowsLogic.title(kind), Modifier.padding(horizontal = 16.dp),
                fontWeight = FontWeight.SemiBold, fontSize = 17.sp, color = AppColors.ink)
            when (kind) {
                // When the matching part of the response is null, the sheet shows only its title.
                AlongRowModel.Kind.WEATHER -> resp.weather?.let { WeatherList(it) }
                AlongRowModel.Kind.FUEL -> resp.fuel?.let { FuelList(it) }
                // 充电详情与补给共用同一列表
                AlongRowModel.Kind.CHARGE -> resp.charge?.let { FuelList(it) }
            }
        }
    }
}

/**
 * Stacks a summary item, the alerts and then the items in one LazyColumn. Keys must be unique
 * across the whole lazy list, so alerts and items each get their own key function.
 */
@Composable
private fun WeatherList(w: AlongWeather) {
    LazyColumn(Modifier.fillMaxWidth()) {
        item { WeatherSummary(w)(this) }
        items(
            count = w.alerts.size,
            key = WeatherAlertKey(stableItemKey(), w.alerts)::invoke,
            contentType = WeatherAlertContentType(w.alerts)::invoke,
            itemContent = { WeatherAlertItem(w.alerts)(this, it) },
        )
        items(
            count = w.items.size,
            key = WeatherWarningKey(stableItemKey(), w.items)::invoke,
            contentType = WeatherWarningContentType(w.items)::invoke,
            itemContent = { WeatherItemRow(w.items)(this, it) },
        )
    }
}

/* ---------- 半屏子块 ---------- */

@Composable
internal fun KmLabel(km: Int) { // 左侧固定宽度的里程标签
    // The fixed 62dp width keeps labels such as "120 km" and "8 km" the same width, so the text
    // after them lines up.
    Text("$km km", Modifier.width(62.dp), color = AppColors.sub, fontSize = 13.sp, fontWeight = FontWeight.Medium)
}

@Composable
internal fun SummaryLine(text: String, alert: Boolean) {
    // The alert flag only changes the colour, from sub to warnDeep; the padding stays the same.
    Text(text, Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 8.dp),
        color = if (alert) AppColors.warnDeep else AppColors.sub, fontSize = 13.sp)
}

@Composable
internal fun WarnLine(text: String) {
    // 浅黄底 + 描边的提示卡，内含警告图标与说明
    WtCard(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp).fillMaxWidth(),
        container = AppColors.warn.copy(alpha = 0.10f), radius = 10, border = AppColors.warn.copy(alpha = 0.25f),
        shadow = false) {
        // Top alignment keeps the icon level with the first line when the text wraps.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Icon(Icons.Filled.Warning, null, Modifier.size(16.dp), tint = AppColors.warn)
            Text(text, fontSize = 13.sp, color = AppColors.ink)
        }
    }
}

/** 目的地限制卡：Choice 给出两个选项，EdgeChosen 可撤销，TextOnly 只显示文字。 */
@Composable
fun DestRestrictionCard(
    model: DestCardModel,
    enabled: Boolean,
    onPickEdge: (DestRestriction.Edge) -> Unit,
    onUndo: () -> Unit,
) {
    // 「继续到终点」的选中态，只保存在本组件内
    var continued by remember { mutableStateOf(false) }
    // Only EdgeChosen switches to the brand tint and check icon. Choice and TextOnly both keep the
    // warning look.
    val chosen = model is DestCardModel.EdgeChosen
    val tint = if (chosen) AppColors.brand else AppColors.warn
    WtCard(Modifier.fillMaxWidth(), container = tint.copy(alpha = 0.10f), border = tint.copy(alpha = 0.25f),
        shadow = false) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Icon(if (chosen) Icons.Filled.CheckCircle else Icons.Filled.Warning, null,
                    Modifier.size(16.dp), tint = if (chosen) AppColors.brand else AppColors.warnDeep)
                // The when covers all three subtypes, and each one supplies its own text field.
                Text(when (model) {
                    is DestCardModel.Choice -> model.text
                    is DestCardModel.TextOnly -> model.text
                    is DestCardModel.EdgeChosen -> model.text
                }, fontSize = 13.sp, color = AppColors.ink)
            }
            when (model) {
                is DestCardModel.Choice -> Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
                ) {
                    // 两个按钮等分宽度
                    ChoiceButton(model.edge.label, selected = false, enabled = enabled, Modifier.weight(1f)) {
                        // Picking the edge clears continued before the callback runs, so the
                        // "continue" button is not left showing as selected.
                        continued = false; onPickEdge(model.edge)
                    }
                    ChoiceButton("继续到终点", selected = continued, enabled = enabled, Modifier.weight(1f)) {
                        // continued is remembered without keys, so it survives model changes while
                        // this card stays composed. Only picking the edge clears it.
                        continued = true
                    }
                }
                is DestCardModel.EdgeChosen -> ChoiceButton("撤销", selected = false, enabled = enabled, Modifier.fillMaxWidth()) { onUndo() }
                is DestCardModel.TextOnly -> {}
            }
        }
    }
}

/** 选项按钮：圆角 10，选中时浅 brand 底、brand 描边与文字并带勾；不可用时文字转灰。 */
@Composable
private fun ChoiceButton(label: String, selected: Boolean, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The same shape is used for clipping and for the border, so the background, ripple and
    // outline share the 10dp corners.
    val shape = RoundedCornerShape(10.dp)
    Row(
        modifier
            .heightIn(min = 40.dp)
            .clip(shape)
            .background(if (selected) AppColors.brand.copy(alpha = 0.1f) else AppColors.card)
            .border(1.dp, if (selected) AppColors.brand else AppColors.line, shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Disabled takes precedence: a selected but disabled button draws both its check and its
        // text in sub.
        val ink = if (!enabled) AppColors.sub else if (selected) AppColors.brand else AppColors.ink
        if (selected) {
            Icon(Icons.Filled.Check, null, Modifier.size(12.dp), tint = ink)
            Spacer(Modifier.width(4.dp))
        }
        // 文案最多两行，居中
        Text(label, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = ink, maxLines = 2, textAlign = TextAlign.Center)
    }
}

/* 权益 key → 图标；未知 key 兜底为 ✓。 */
private fun benefitIcon(key: String): ImageVector = when (key) {
    "nav_replicate" -> Icons.Outlined.VerifiedUser
    "along_fuel" -> Icons.Outlined.LocalGasStation
    "along_weather" -> Icons.Outlined.Cloud
    "voice_pack" -> Icons.Outlined.GraphicEq
    "cruise" -> Icons.Outlined.Traffic
    "rally_voice" -> Icons.Outlined.RecordVoiceOver
    "member_badge" -> Icons.Outlined.WorkspacePremium
    "club" -> Icons.Outlined.Groups
    "gift_codes" -> Icons.Outlined.CardGiftcard
    "offline_map" -> Icons.Outlined.DownloadForOffline
    "plan_unlimited" -> Icons.Outlined.Map
    else -> Icons.Outlined.OutlinedCheckCircle
}

/**
 * 会员权益卡网格：fontScale >= 1.3 时单列，否则两列；
 * 每行用 IntrinsicSize.Min + 子卡 fillMaxHeight 做等高。
 *
 * 末行不满时用 weight(1f) 空位补齐，子卡宽度保持一致。
 */
@Composable
fun MemberBenefitCardsGrid(cards: List<MemberBenefitCard>) {
    // A font scale of 1.3 gives one column, while 1.15 gives two.
    val scale = LocalDensity.current.fontScale
    val cols = if (scale >= 1.3f) 1 else 2
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // With two columns, five cards chunk into rows of 2, 2 and 1. An empty list produces no
        // rows and leaves an empty column.
        for (row in cards.chunked(cols)) {
            // The row is measured at its children's minimum intrinsic height, which is the tallest
            // card's. fillMaxHeight then stretches the shorter cards to match.
            Row(
                Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (card in row) {
                    // weight(1f) gives every card an equal share of the row width, after the 10dp
                    // gaps are taken out.
                    WtCard(Modifier.weight(1f).fillMaxHeight()) {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Box(
                                Modifier.size(36.dp).clip(RoundedCornerShape(10.dp))
                                    .background(AppColors.brand.copy(alpha = 0.1f)),
                                contentAlignment = Alignment.Center,
                            ) {
                                // benefitIcon falls back to a check circle, so a key the mapping
                                // does not know still gets an icon.
                                Icon(benefitIcon(card.key), null, Modifier.size(20.dp), tint = AppColors.brand)
                            }
                            Text(card.title, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, color = AppColors.ink)
                            Text(card.sub, fontSize = 12.sp, color = AppColors.sub)
                        }
                    }
                }
                // 末行不满时补空位，保持列宽一致
                if (row.size < cols) Spacer(Modifier.weight(1f))
            }
        }
    }
}
