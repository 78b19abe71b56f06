/*
 * Renders one leg card row as a composable extension on FlowRowScope, so it must be called inside
 * a FlowRow. The distance · duration text and the riding-rule capsule are both vertically
 * centered, so they line up within whichever line of the flow they land on.
 */
package cn.galnevia.app.ui.nav

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.NavLeg
import cn.galnevia.app.ui.theme.AppColors

/** 卡片一行 —— 距离 · 用时 + 骑行规则胶囊。 */
internal class LegCardRowContent(
    private val leg: NavLeg,
    private val look: CapsuleLook,
) {
    @Composable
    fun FlowRowScope.Content() {
        Text(
            text = "${Fmt.km(leg.distM)} · ${Fmt.duration(leg.durS)}",
            color = AppColors.sub, fontSize = 11.sp,
            modifier = Modifier.align(Alignment.CenterVertically),
        )
        MotoRuleCapsule(look = look, modifier = Modifier.align(Alignment.CenterVertically))
    }
}
