/*
 * Renders the body of the overall-trip card as a row of equally weighted stat columns: ride count,
 * total distance and, when it can be computed, an estimated fuel cost behind an explanation tip.
 * Up to two notes follow, chosen by comparing counted and listed rides and by login state. Each
 * stat replaces its semantics with one description, so screen readers read the value and unit
 * together.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.FuelBasis
import cn.galnevia.app.data.FuelEstimate
import cn.galnevia.app.ui.common.StatNumber
import cn.galnevia.app.ui.common.STAT_DIVIDER_GUTTER
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.common.ExplainTip
import cn.galnevia.app.ui.theme.AppColors

@Composable
internal fun ColumnScope.TripOverallCardContent(
    rides: Int,
    listed: Int,
    loggedIn: Boolean,
    totalM: Long,
    fuel: FuelBasis,
    showFuelInfo: Boolean,
) {
    // Stat columns separated by hairlines.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // kmVal is formatted once so the visible number and the spoken description always match.
        val kmVal = Fmt.kmValue(totalM.toInt()); val ridesStr = rides.toString()
        StatNumber(ridesStr, "总行程", "次",
            modifier = Modifier.weight(1f).padding(horizontal = STAT_DIVIDER_GUTTER).clearAndSetSemantics {
                contentDescription = "总行程 $rides 次"
            })
        // Dividers sit only between columns, and the fuel column adds its own, so no divider is
        // left trailing when the fuel column is hidden.
        HairDivider()
        StatNumber(kmVal, "总里程", "km",
            modifier = Modifier.weight(1f).padding(horizontal = STAT_DIVIDER_GUTTER).clearAndSetSemantics {
                contentDescription = "总里程 $kmVal 公里"
            })
        // Fuel estimate is optional derived data. For missing inputs it
        // disappears entirely, including its divider.
        // The basis explanation lives behind the tip.
        val fuelText = FuelEstimate.text(totalM, fuel)
        val fuelExplain = FuelEstimate.explain(fuel)
        // Both values must be non-null. If either is missing, the column and its divider are
        // skipped, and the two remaining weight-1 columns split the row in halves instead of
        // thirds.
        if (fuelText != null && fuelExplain != null) {
            HairDivider()
            ExplainTip(
                explain = fuelExplain,
                tipLabel = "查看预估油费怎么算",
                modifier = Modifier.weight(1f).padding(horizontal = STAT_DIVIDER_GUTTER),
                tipWidth = 264.dp,
                show = showFuelInfo
            ) {
                StatNumber(fuelText, "预估总油费", "元", modifier = Modifier.fillMaxWidth().clearAndSetSemantics {
                    // Spoken text comes from its own formatter rather than fuelText, so the
                    // read-out can differ from the display.
                    contentDescription = "预估总油费 " + FuelEstimate.spoken(totalM, fuel)
                }, strong = true)
            }
        }
    }
    // Notes shown when not every ride is listed, or when logged out.
    if (rides > listed) {
        // Shown only when the counted total exceeds the listed rides, for example 130 counted with
        // 100 listed.
        Text("为省手机空间,只保留最近 100 段轨迹明细;累计数据不受影响",
            modifier = Modifier.padding(start = 14.dp, top = 0.dp, end = 14.dp, bottom = 12.dp),
            color = AppColors.sub, style = WtType.micro)
    }
    // Requires at least one listed ride. With zero listed, or when logged in, no warning appears.
    if (!loggedIn && listed > 0) {
        Text("未登录:生涯累计属于账号。登录后新的骑行才会开始计入,已存下的这几条不会补记。",
            modifier = Modifier.padding(start = 14.dp, top = 0.dp, end = 14.dp, bottom = 12.dp),
            color = AppColors.warnDeep, style = WtType.micro)
    }
}
