package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.CruiseColor
import cn.galnevia.app.data.CruiseLightView
import cn.galnevia.app.data.CruiseNoticeView
import cn.galnevia.app.data.RideCruise
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.theme.AppColors

/**
 * 录制中的前方路况叠层:路口灯头(有通知卡时收成横幅)、通知卡,左右让出地图按钮的宽度 [horizontalInset](dp)。
 */
@Composable
internal fun CruiseOverlayStack(cruise: RideCruise, topGap: Dp, modifier: Modifier, horizontalInset: Int) {
    Column(
        modifier.padding(start = horizontalInset.dp + 10.dp, end = horizontalInset.dp + 10.dp, top = topGap),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        cruise.light?.let { if (cruise.notice != null) CruiseOverlayLightHeadBanner(it) else CruiseOverlayLightHeadCompact(it) }
        cruise.notice?.let { CruiseOverlayNoticeCard(it) }
    }
}

/** 路口灯头:距离与各方向的灯色、读秒;[banner] 为横幅态(单行)。 */
@Composable
internal fun CruiseLightHead(v: CruiseLightView, banner: Boolean = false) {
    Surface(
        modifier = Modifier.semantics { contentDescription = v.spoken },
        shape = RoundedCornerShape(if (banner) 50 else 14),
        color = AppColors.SigHead,
        shadowElevation = 4.dp,
    ) {
        val lamps: @Composable () -> Unit = {
            v.lamps.forEach { lamp ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Spacer(Modifier.size(8.dp).background(lampColor(lamp.color), CircleShape))
                    Spacer(Modifier.size(4.dp))
                    Text(
                        lamp.dir.spoken + (lamp.seconds?.let { " $it" } ?: ""),
                        color = AppColors.OnScrim,
                        fontSize = if (lamp.emph) 15.sp else 13.sp,
                        fontWeight = if (lamp.emph) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        }
        if (banner) {
            Row(
                Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("${v.distM} m", color = AppColors.OnScrimSub, fontSize = 13.sp)
                lamps()
            }
        } else {
            Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("前方路口 ${v.distM} m", color = AppColors.OnScrimSub, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) { lamps() }
            }
        }
    }
}

private fun lampColor(c: CruiseColor): Color = when (c) {
    CruiseColor.RED -> AppColors.SigRed
    CruiseColor.YELLOW, CruiseColor.FLASH -> AppColors.SigAmber
    CruiseColor.GREEN -> AppColors.SigGreen
}

/** 前方事件通知卡:标题与距离。 */
@Composable
internal fun CruiseNoticeCard(v: CruiseNoticeView) {
    Surface(
        modifier = Modifier.fillMaxWidth().semantics { contentDescription = v.spoken },
        shape = RoundedCornerShape(14.dp),
        color = AppColors.card,
        shadowElevation = 4.dp,
    ) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Warning, contentDescription = null, tint = AppColors.warn, modifier = Modifier.size(20.dp))
            Spacer(Modifier.size(8.dp))
            Text(v.title, color = AppColors.ink, style = WtType.body, modifier = Modifier.weight(1f))
            Text(v.distText, color = AppColors.sub, style = WtType.caption)
        }
    }
}

/** 开始页的「前方路况」开关行:名称 + 标签胶囊、说明、备注(名额已满等)与开关。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun CruiseStartRow(state: CruiseRowState, onToggle: (Boolean) -> Unit) {
    val faded = AppColors.sub
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { CruiseStartRowItems(state, faded) }
            Spacer(Modifier.size(2.dp))
            Text(state.subtitle, color = AppColors.sub, style = WtType.caption)
            state.note?.let { Text(it, color = AppColors.warnDeep, style = WtType.caption) }
        }
        Spacer(Modifier.size(8.dp))
        Switch(
            checked = state.checked,
            onCheckedChange = onToggle,
            enabled = state.switchEnabled,
            modifier = Modifier.semantics { contentDescription = state.title },
        )
    }
}

/** 会员特权标签胶囊;锁定时置灰。 */
@Composable
internal fun CruiseTagPill(tag: String, modifier: Modifier, locked: Boolean) {
    val c = if (locked) AppColors.sub else AppColors.TagGold
    Text(
        tag,
        modifier = modifier
            .background(c.copy(alpha = 0.15f), RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = if (locked) AppColors.sub else AppColors.warnDeep,
        fontSize = 11.sp,
    )
}
