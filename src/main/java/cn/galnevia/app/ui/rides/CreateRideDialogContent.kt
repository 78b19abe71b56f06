/*
 * Renders a scrollable form in which every field reads and writes state that the caller owns and
 * passes in as MutableState parameters. The only state kept here is the scroll position. Tapping a
 * point, time or route row does not edit the value directly. It sets picking to "meet" or "end",
 * or sets pickingDate or linkingRoute to true, and the caller opens the matching picker and writes
 * the result back.
 */
package cn.galnevia.app.ui.rides

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.ui.theme.AppColors

import java.time.LocalDateTime

// Body of the "create ride" dialog: form fields, point pickers and the route link row.
@Composable
internal fun CreateRideDialogContent(title: MutableState<String>, picking: MutableState<String?>, meetInPast: Boolean, pickingDate: MutableState<Boolean>, cap: MutableIntState, note: MutableState<String>, linkingRoute: MutableState<Boolean>, meet: MutableState<String>, meetLat: MutableState<Double?>, end: MutableState<String>, endLat: MutableState<Double?>, meetAt: MutableState<LocalDateTime?>, routeTitle: MutableState<String>, err: MutableState<String?>) {
    // The scroll state is remembered so the position survives recomposition, and the form can
    // scroll when the dialog is shorter than its contents.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        OutlinedTextField(
            value = title.value,
            onValueChange = { title.value = it },
            label = { Text("标题") },
            singleLine = true
        )
        // A point counts as located only when meetLat is non-null. For example, meet "X" with a
        // null meetLat shows the warning, while an empty meet shows none even without coordinates.
        PointRow(
            label = "集合点",
            value = meet.value,
            gps = meetLat.value != null,
            // A name without coordinates can't be navigated to by teammates
            warn = (if ((meet.value.length > 0) && (meetLat.value == null)) {
                "只有名字、没有坐标 —— 队友没法一键导航过来"
            } else {
                null
            }),
            onPick = {
                picking.value = "meet"
            }
        )
        // This row follows the same rule as the meeting point, but tapping it sets picking to
        // "end" so the caller knows which point to fill.
        PointRow(
            label = "目的地",
            value = end.value,
            gps = endLat.value != null,
            warn = (if ((end.value.length > 0) && (endLat.value == null)) {
                "只有名字、没有坐标 —— 队友没法一键导航过来"
            } else {
                null
            }),
            onPick = {
                picking.value = "end"
            }
        )
        // With no time chosen, timeLabel is null, so the row shows an empty value and falls back
        // to its hint.
        val timeLabel: String?
        timeLabel = meetAt.value?.format(shareTimeFmt)
        // The gps flag here means the time is usable: it is true only when a time is set and
        // meetInPast is false. This row never checks the clock itself and relies on the caller's
        // meetInPast.
        PointRow(
            label = "发车时间",
            value = (timeLabel ?: ""),
            gps = ((meetAt.value != null) && !meetInPast),
            hint = "点这里选日期和时间",
            warn = (if (meetInPast) "发车时间不能早于现在" else null),
            onPick = { pickingDate.value = true }
        )
        // Capacity takes whatever the stepper reports, so any bounds on it must come from
        // CapacityStepper.
        CapacityStepper(value = cap.intValue, onChange = {
            cap.intValue = it
        })
        OutlinedTextField(
            value = note.value,
            onValueChange = { note.value = it },
            label = { Text("备注") }
        )
        // The whole row is the tap target, and it only raises linkingRoute. routeTitle is filled
        // in by whoever handles that flag.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { linkingRoute.value = true }
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1.0f)
            ) {
                Text(
                    text = "关联路线(可选)",
                    color = AppColors.ink,
                    fontSize = 14.sp
                )
                // An empty routeTitle means no route is linked, so a muted note is shown
                // explaining the gathering page will only plot teammates' positions. Otherwise the
                // title is shown in the brand colour on a single line.
                Text(
                    text = (if ((routeTitle.value.length == 0)) "不关联 —— 集结页没有进度轴和路线,只按队友位置画图" else routeTitle.value),
                    color = (if ((routeTitle.value.length == 0)) AppColors.sub else AppColors.brand),
                    fontSize = 12.sp,
                    maxLines = 1
                )
            }
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = AppColors.sub
            )
        }
        Text(
            text = "公开广播 · 平台不提供私信/撮合。请自行核实信息,线下注意安全与合规。",
            color = AppColors.sub,
            fontSize = 11.sp,
            lineHeight = 15.sp
        )
        // err is read into a local once so that the null check and the smart cast apply to the
        // same value.
        val e: String?
        e = err.value
        if (e != null) {
            Text(
                text = e,
                color = AppColors.danger,
                fontSize = 12.sp
            )
        }
    }
}
