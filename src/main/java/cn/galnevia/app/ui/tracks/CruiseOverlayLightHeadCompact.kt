package cn.galnevia.app.ui.tracks

import androidx.compose.runtime.Composable
import cn.galnevia.app.data.CruiseLightView

/** 默认态档头（路况叠层复用）。 */
@Composable
fun CruiseOverlayLightHeadCompact(v: CruiseLightView) = CruiseLightHead(v)
